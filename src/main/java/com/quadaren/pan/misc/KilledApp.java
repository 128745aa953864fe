/*
 * Declares an empty class with no fields or methods.
 */
package com.quadaren.pan.misc;

public class KilledApp {
}
