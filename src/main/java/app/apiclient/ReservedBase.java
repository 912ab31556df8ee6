/*
 * Empty abstract class; subclasses inherit no fields or methods from it.
 */
package app.apiclient;

public abstract class ReservedBase {}
