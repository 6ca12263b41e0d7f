/*
 * Declares a class with no members, so it offers nothing to call.
 */
package com.ralbevex.utils;

public class NetworkUtils {
}
