/*
 * Turns one fixed-width text line into an object. It first checks that the line is exactly as long
 * as the sum of the layout's field lengths, and throws a TokenizerException if not. It then cuts
 * the line into consecutive slices in field order and keys each slice by field name. The inherited
 * deserializeToObject turns that ordered map into the object.
 */
package tallario.commons.tokenizer.fixed

import tallario.commons.tokenizer.api.RecordDeserializer
import tallario.commons.tokenizer.api.TokenizerException
import tallario.commons.tokenizer.api.model.FieldLayout
import tallario.commons.tokenizer.api.model.RecordLayout

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FixedWidthDeserializer extends RecordDeserializer {

    private final static transient Logger log = LoggerFactory.getLogger(FixedWidthDeserializer.class.name)

    @Override
    Object deserialize(RecordLayout record, String stringRecord, Class objectClass) {
        // The spread operator collects each field's length and sums them, so lengths 3, 5 and 2
        // give 10.
        Integer fieldsLenght = record.fields*.value*.length.sum() as Integer
        int recordLength = stringRecord.length()
        if (recordLength != fieldsLenght) {
            throw new TokenizerException(record, "Trying to read a record with total length of '$recordLength' but total fields lenght in '${record.name}.yml' is '$fieldsLenght'")
        }

        LinkedHashMap stringProperties = [:]

        // Each field takes the next 'length' characters of the record
        Integer offset = 0
        for (Map.Entry recordField in record.fields) {
            FieldLayout field = recordField.value
            // Since the total length was checked, no slice can run past the end; for lengths 3 and
            // 5 the slices are [0,3) and [3,8).
            stringProperties[field.name] = stringRecord.substring(offset, offset + field.length)
            offset += field.length
        }

        return super.deserializeToObject(record, stringProperties, objectClass)
    }

}
