/*
 * Declares an empty class with no fields or methods.
 */
package com.galrinia.mobile.util.file;

public class RedimencionaImagem {

}
