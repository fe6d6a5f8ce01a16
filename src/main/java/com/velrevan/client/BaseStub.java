/*
 * Empty abstract type with no fields or methods, so it cannot be instantiated.
 */
package com.velrevan.client;

public abstract class BaseStub {}
