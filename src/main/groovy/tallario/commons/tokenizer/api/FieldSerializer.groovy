/*
 * Turns a typed value into the text of one field. Each call first fills the field layout's unset
 * options from the record layout and fixed defaults, writing them back onto the field object so
 * they persist for later calls. It then resolves a null value to the default, to an empty string,
 * or to an error when the field is not nullable. It formats the value by type code and finally
 * cuts the result to the field length. Strings and integers are padded to the field length with
 * the filler on the side given by the alignment, floats go through a DecimalFormat built from the
 * separators and precision, and dates are written with the field's date pattern.
 */
package tallario.commons.tokenizer.api

import tallario.commons.tokenizer.api.model.FieldLayout
import tallario.commons.tokenizer.api.model.RecordLayout

import groovy.transform.CompileStatic
import groovy.util.logging.Slf4j

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.ParseException
import java.text.SimpleDateFormat

import org.codehaus.groovy.runtime.typehandling.GroovyCastException

/**
 * Converts typed values into strings following the rules of the field layout.
 */
@Slf4j
@CompileStatic
class FieldSerializer {

    String serialize(RecordLayout record, FieldLayout field, Object value) {
        setFieldDefaults(record, field)

        Object processedValue = processFieldValue(record, field, value)

        String serializedValue = null

        String type = field.type
        switch (type) {
            case ['S', 'A']:
                serializedValue = serializeString(record, field, processedValue)
                break
            case ['I', 'N']:
                serializedValue = serializeInteger(record, field, processedValue)
                break
            case 'F':
                serializedValue = serializeFloat(record, field, processedValue)
                break
            case 'D':
                serializedValue = serializeDate(record, field, processedValue)
                break
            // Unknown type codes are rejected here, unlike the deserializer, which returns null
            // for them.
            default:
                throw new TokenizerException(record, field, 'There\'s something strange in you neighborhood, who you gonna call? Ghostbusters!')
        }

        return truncate(serializedValue, field)
    }

    private Object processFieldValue(RecordLayout record, FieldLayout field, Object value) {
        Object result = value
        if (value == null && field.defaultValue != null) {
            // A default of '_blank' stands for one space; an empty-string default is not null, so
            // it is used as is.
            result = (field.defaultValue == '_blank' ? ' ' : field.defaultValue)
        } else if (value == null && field.nullable) {
            result = ''
        } else if (value == null) {
            throw new TokenizerException(record, field, "Trying to serialize a 'null' value but 'nullable' is set to 'false'")
        }
        return result
    }

    private String serializeString(RecordLayout record, FieldLayout field, Object value) {
        if (!field.length) {
            return value as String
        }

        if (field.align == 'R') {
            // Example: '42' with length 5, filler '0' and align 'R' becomes '00042'; values
            // already longer than length are left for truncate.
            return (value as String).padLeft(field.length, field.filler)
        }

        return (value as String).padRight(field.length, field.filler)
    }

    private String serializeInteger(RecordLayout record, FieldLayout field, Object value) {
        field.align = field.align ?: 'R'
        field.filler = field.filler ?: '0'

        return serializeString(record, field, value)
    }

    private String serializeDate(RecordLayout record, FieldLayout field, Object value) {
        // The empty text of a nullable null is padded like a string.
        if (value == '')
            return serializeString(record, field, value)

        SimpleDateFormat dateFormat = new SimpleDateFormat(field.format)

        try {
            // A String is parsed with the same pattern it is written with, so only text already in
            // that pattern passes; a TokenizerException thrown below is not a ParseException and
            // propagates unchanged.
            if (value in String)
                value = dateFormat.parse(value as String)
            else if (value !in Date)
                throw new TokenizerException(record, field, "Cannot serialize type '${value.class}', try with String or Date.")

            return dateFormat.format(value)
        } catch (ParseException e) {
            throw new TokenizerException(record, field, "Value '${value}' is not a date.")
        }
    }

    private String serializeFloat(RecordLayout record, FieldLayout field, Object value) {
        Double doubleValue = null

        if (value == '')
            return serializeString(record, field, value)

        try {
            doubleValue = value as Double
        } catch (GroovyCastException | NumberFormatException e) {
            throw new TokenizerException(record, field, "Value '${value}' is not a valid number.")
        }

        String stringValue = formatNumber(record, field, doubleValue)

        return serializeString(record, field, stringValue)
    }

    /**
     * Format a double into a string following the decimal pattern rules
     */
    private String formatNumber(RecordLayout record, FieldLayout field, Double value) {
        Integer decimalPrecision = field.decimalPrecision
        Boolean decimalRounding = field.decimalRounding
        String groupingSeparator = field.groupingSeparator
        String decimalSeparator = field.decimalSeparator

        // Example: precision 2 with a grouping separator gives the pattern '#,###.00'; precision 0
        // with no separator gives '#'.
        String decimalPattern = "0" * decimalPrecision.abs()
        String numberPattern = groupingSeparator ? '#,###' : '#'
        String pattern = numberPattern + (decimalPattern ? '.' + decimalPattern : '')
        Integer decimalsInValue = countDecimalsInValue(value)

        // Without rounding, a value with more decimals than the precision is refused instead of
        // losing digits, e.g. 1.234 with precision 2.
        if (!decimalRounding && decimalsInValue > decimalPrecision) {
            throw new TokenizerException(record, field, "Cannot serialize value '${value}' with '${decimalsInValue}' decimals into a string format with '${decimalPrecision.abs()}' decimals when 'decimalRounding' is set to 'false'.")
        }

        // Defining new local symbols
        DecimalFormatSymbols symbols = new DecimalFormatSymbols()
        if (groupingSeparator)
            symbols.groupingSeparator = groupingSeparator as Character
        symbols.decimalSeparator = decimalSeparator as Character

        DecimalFormat df = new DecimalFormat(pattern, symbols)
        if (!groupingSeparator) df.groupingUsed = false

        // Example: 1234.567, precision 2, rounding on, grouping '.' and decimal ',': setScale
        // gives 1234.57 and the format writes '1.234,57'.
        BigDecimal bd = BigDecimal.valueOf(value)
        RoundingMode rounding = decimalRounding ? RoundingMode.HALF_UP : RoundingMode.HALF_DOWN
        bd = bd.setScale(decimalPrecision, rounding)

        df.format(bd.doubleValue())
    }

    /**
     * Returns the number of decimals of a double number
     *
     * Example:
     * Value	Result
     * 15.16	2
     * 5	0
     * 2.0	0
     * 2.0001	4
     * 2.001	3
     * 0.000001	6
     */
    private Integer countDecimalsInValue(Double value) {
        BigDecimal decimal = BigDecimal.valueOf(value).stripTrailingZeros()
        // A whole number such as 100.0 strips to 1E+2 with scale -2, so the result is clamped to
        // 0.
        return Math.max(decimal.scale(), 0)
    }

    private void setFieldDefaults(RecordLayout record, FieldLayout field) {
        // Precision and rounding compare with null, so a field precision of 0 or rounding of false
        // is kept; unset, they take the record's value.
        field.decimalPrecision = (field.decimalPrecision == null ? record.decimalPrecision : field.decimalPrecision)
        field.decimalRounding = (field.decimalRounding == null ? record.decimalRounding : field.decimalRounding)
        field.decimalSeparator = field.decimalSeparator ?: record.decimalSeparator
        field.groupingSeparator = field.groupingSeparator ?: record.groupingSeparator
        // Truncate and nullable compare with null instead, so an explicit false on the field is
        // kept; both default to true.
        field.truncate = (field.truncate == null ? true : field.truncate)
        field.nullable = (field.nullable == null ? true : field.nullable)
        // Integers default to right-aligned and zero-filled, the other types to left and space.
        field.filler = (field.filler == '_blank' ? ' ' : (field.filler ?: (field.type in ['I', 'N'] ? '0' : ' ')))
        field.align = field.align ?: (field.type in ['I', 'N'] ? 'R' : 'L')
    }

    private String truncate(String value, FieldLayout field) {
        if (!field.length)
            return value

        Boolean truncate = field.truncate
        // Example: 'ABCDEFG' with length 5 becomes 'ABCDE'; with truncate false the longer text is
        // returned whole.
        if (truncate && field.length < value.length())
            value = value.substring(0, field.length)

        return value
    }
}
