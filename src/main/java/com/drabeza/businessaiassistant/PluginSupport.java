/*
 * Declares an empty abstract class with no members or behaviour.
 */
package com.drabeza.businessaiassistant;

public abstract class PluginSupport {}
