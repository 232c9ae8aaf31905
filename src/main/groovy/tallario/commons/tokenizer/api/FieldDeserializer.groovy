package tallario.commons.tokenizer.api

import tallario.commons.tokenizer.api.model.FieldLayout
import tallario.commons.tokenizer.api.model.RecordLayout

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j

import java.text.SimpleDateFormat

/**
 * Converts the string values read from a record into typed values
 * following the rules of the field layout.
 */
@Slf4j
@CompileStatic
class FieldDeserializer {

    Object deserialize(RecordLayout record, FieldLayout layout, String stringValue) {
        Serializable value = null

        String type = layout.type
        switch (type) {
            case ['S', 'A']:
                value = deserializeString(record, layout, stringValue)
                break
            case ['I', 'N']:
                value = deserializeNumber(record, layout, stringValue)
                break
            case 'F':
                value = deserializeFloat(record, layout, stringValue)
                break
            case 'D':
                value = deserializeDate(record, layout, stringValue)
                break
        }

        return value
    }

    private String deserializeString(RecordLayout record, FieldLayout field, String stringValue) {
        return stringValue.trim()
    }

    private Long deserializeNumber(RecordLayout record, FieldLayout field, String stringValue) {
        String trimmedValue = stringValue.trim()

        if (!trimmedValue)
            return null

        Long value = null

        try {
            value = trimmedValue as Long
        } catch (Exception e) {
            throw new TokenizerException(record, field, "Value '${stringValue}' is not a number.")
        }

        return value
    }

    private Double deserializeFloat(RecordLayout record, FieldLayout field, String stringValue) {
        String trimmedValue = stringValue.trim()

        if (!trimmedValue)
            return null

        Double value = null

        try {
            String normalizedValue = normalizeNumber(record, field, trimmedValue)
            value = normalizedValue as Double
        } catch (Exception e) {
            throw new TokenizerException(record, field, "Value '${stringValue}' is not a number.")
        }

        return value
    }

    private Date deserializeDate(RecordLayout record, FieldLayout field, String stringValue) {
        if (!stringValue.trim())
            return null

        Date value = null

        try {
            // Blank text, as written for a null, is read as null; other text is parsed untrimmed.
            value = new SimpleDateFormat(field.format).parse(stringValue)
        } catch (Exception e) {
            throw new TokenizerException(record, field, "Cannot convert value '${stringValue}' to Date.")
        }

        return value
    }

    private String normalizeNumber(RecordLayout record, FieldLayout field, String number) {
        String groupMark = field.groupingSeparator ?: record.groupingSeparator
        String decimalMark = field.decimalSeparator ?: record.decimalSeparator

        // replaceAll treats its first argument as a regular expression, so a dot must be escaped
        // or it would match, and remove, every character.
        if (groupMark == '.')
            groupMark = '\\.'

        if (decimalMark == '.')
            decimalMark = '\\.'

        String result = number
        if (groupMark)
            result = result.replaceAll(groupMark, '')

        // Example: grouping '.' and decimal ',' turn '1.234,5' into '1234,5' and then '1234.5',
        // which the Double cast accepts.
        return result.replaceAll(decimalMark, '.')
    }
}
