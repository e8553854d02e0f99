/* Stand-in for the platform's simple (scalar) entity property (working replacement). */
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * A scalar property; adding one to {@code DynamicObjectType.getProperties()} makes every row of
 * that type report {@code containsProperty(name)}.
 */
public class DynamicSimpleProperty extends DynamicProperty {
}
