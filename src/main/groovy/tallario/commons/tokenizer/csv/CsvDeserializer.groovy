/*
 * Splits one delimited text line into columns and pairs them by position with the layout's fields.
 * It then hands the resulting name-to-text map to the base class, which builds an object of the
 * requested class.
 */
package tallario.commons.tokenizer.csv

import tallario.commons.tokenizer.api.RecordDeserializer
import tallario.commons.tokenizer.api.TokenizerException
import tallario.commons.tokenizer.api.model.FieldLayout
import tallario.commons.tokenizer.api.model.RecordLayout

import groovy.util.logging.Slf4j

@Slf4j
class CsvDeserializer extends RecordDeserializer {

    @Override
    def deserialize(RecordLayout record, String stringRecord, Class objectClass) {
        LinkedHashMap stringProperties = [:]
        // The separator is used as a regular expression, and trailing empty columns are kept,
        // so 'a;b;' with ';' yields three values, the last one empty.
        String[] stringValues = stringRecord.split(record.fieldSeparator, -1)
        if (stringValues.size() < record.fields.size())
            throw new TokenizerException(record, "The record contains less columns than the '${record.fields.size()}' declared in '${record.name}.yml'")

        Integer i = 0
        // Columns are matched in the map's iteration order, and any columns beyond the declared
        // fields are ignored.
        for (def recordField : record.fields) {
            FieldLayout field = recordField.value
            stringProperties[field.name] = stringValues[i]
            i++
        }

        return super.deserializeToObject(record, stringProperties, objectClass)
    }
}
