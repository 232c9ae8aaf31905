/*
 * Turns one or more objects or maps into a list of strings, one per field of the record layout, in
 * the layout's field order. All inputs are first merged into a single name map, so a later
 * argument overrides an earlier one with the same key. `FieldSerializer` then formats each value.
 */
package tallario.commons.tokenizer.api

import tallario.commons.tokenizer.api.model.FieldLayout
import tallario.commons.tokenizer.api.model.RecordLayout

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j

@CompileStatic
@Slf4j
abstract class RecordSerializer {

    abstract String serialize(RecordLayout record, Object... values)

    List<String> serializeToList(RecordLayout record, Object... objects) {
        Map objectMap = objectsToMap(objects)
        List<String> result = []

        FieldSerializer fieldSerializer = new FieldSerializer()

        for (recordField in record.fields) {
            FieldLayout field = recordField.value
            def value = objectMap[field.name]

            result << fieldSerializer.serialize(record, field, value)
        }

        return result
    }

    private static Map objectsToMap(Object... objects) {
        Map result = [:]

        for (object in objects) {
            //TODO test the put all
            //TODO handle list of objects
            if (object instanceof Map)
                result.putAll(object)
            else
                result.putAll(object.properties)
        }

        // Groovy `properties` adds a 'class' entry for every object, which is not a field value.
        result.remove('class')
        return result
    }

}
