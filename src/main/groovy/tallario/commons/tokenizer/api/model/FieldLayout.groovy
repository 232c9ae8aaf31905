/*
 * Describes one field of a record layout: its size, alignment, padding, null handling and number
 * formatting options.
 */
package tallario.commons.tokenizer.api.model

class FieldLayout {

    String name
    String type
    Integer length              //Field length
    String format
    String align
    String filler
    Boolean truncate

    Boolean nullable
    String defaultValue

    Integer decimalPrecision    //Decimal places
    Boolean decimalRounding
    String decimalSeparator
    String groupingSeparator
}
