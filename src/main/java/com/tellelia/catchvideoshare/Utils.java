/*
 * Declares an empty class with no fields or methods.
 */
package com.tellelia.catchvideoshare;

public class Utils {
}
