/*
 * Declares an empty class with no fields or methods.
 */
package com.evvatia.passenger;

public class ConfigData {
}
