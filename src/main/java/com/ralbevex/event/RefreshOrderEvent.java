/*
 * Empty event type with no fields, so only its class carries meaning.
 */
package com.ralbevex.event;

public class RefreshOrderEvent {
}
