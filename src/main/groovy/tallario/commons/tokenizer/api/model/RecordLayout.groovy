/*
 * Describes a named record: its field separator, record-wide decimal formatting and its fields
 * keyed by name.
 */
package tallario.commons.tokenizer.api.model

import groovy.util.logging.Slf4j

@Slf4j
class RecordLayout {

    String name
    String mode
    String fieldSeparator

    Integer decimalPrecision    //Decimal places
    Boolean decimalRounding
    String decimalSeparator
    String groupingSeparator

    Map<String, FieldLayout> fields
}
