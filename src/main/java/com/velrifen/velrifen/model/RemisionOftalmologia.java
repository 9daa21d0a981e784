/*
 * Declares a plain model class with no fields, methods or persistence annotations.
 */
package com.velrifen.velrifen.model;

public class RemisionOftalmologia {
}
