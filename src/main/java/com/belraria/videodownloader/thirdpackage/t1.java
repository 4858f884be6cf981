/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.belraria.videodownloader.thirdpackage;

class t1 {
}
