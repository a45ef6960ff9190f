/*
 * Checked exception that adds no fields, constructors or message to Exception.
 */
package com.sylemex.shadow.api.exception;

public class AuthException extends Exception {
}
