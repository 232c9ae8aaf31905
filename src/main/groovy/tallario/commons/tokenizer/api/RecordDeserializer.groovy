/*
 * Builds an instance of a class from a map of field names to string values, using a record layout
 * to decide which fields get filled. Subclasses supply `deserialize` for raw text.
 * `deserializeToObject` walks every non-synthetic field of the class and its superclasses, looks
 * each name up in the layout, and converts the string with `FieldDeserializer`. It then writes the
 * converted value into the field by reflection.
 */
package tallario.commons.tokenizer.api

import tallario.commons.tokenizer.api.model.FieldLayout
import tallario.commons.tokenizer.api.model.RecordLayout

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j

import java.lang.reflect.Field

@CompileStatic
@Slf4j
abstract class RecordDeserializer {

    abstract Object deserialize(RecordLayout record, String text, Class type)

    /**
     * Deserializes the string representation of the record to an object.
     *
     * @param record The record layout
     * @param objectMap A map representation of the string's values
     * @param objectClass The class representing the record
     *
     * @return An object containing the values of the properties
     *
     * @throws TokenizerException
     */
    public Object deserializeToObject(RecordLayout record, Map objectMap, Class objectClass) {
        List objectFields = getObjectDeclaredFields(objectClass)
        // Needs a constructor that takes no arguments; fields are assigned after construction.
        def objectInstance = objectClass.newInstance()

        FieldDeserializer fieldDeserializer = new FieldDeserializer()

        for (Field objectField: objectFields) {
            String fieldName = objectField.name
            FieldLayout field = record.fields[fieldName]

            // Fields of the class with no entry in the layout keep whatever value the constructor
            // gave them.
            if (field) {
                String stringValue = objectMap[fieldName]
                def value = fieldDeserializer.deserialize(record, field, stringValue)

                try {
                    objectField.accessible = true
                    objectField.set(objectInstance, value)
                } catch (Exception e) {
                    throw new TokenizerException(record, field, "Cannot assign value '${value}' of type '${value?.class?.name}' to field '${fieldName}' of type '${objectField.type.name}'.")
                }
            }
        }

        return objectInstance
    }

    private List<Field> getObjectDeclaredFields(Class clazz) {
        // The class's own fields come first, then its superclasses' fields. A name declared in
        // both appears twice, and each copy is set to the same converted value.
        List declaredFields = clazz.declaredFields.findAll { !it.synthetic }

        if (clazz.superclass != null) {
            declaredFields.addAll(getObjectDeclaredFields(clazz.superclass))
        }

        declaredFields
    }
}
