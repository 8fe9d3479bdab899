/*
 * Base attribute subclass adding no fields or methods of its own.
 */
package app.model;

public class CounterAttribute extends app.api.model.BaseAttribute
{
}
