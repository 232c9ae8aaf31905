/*
 * Builds error messages that name the layout's yml file and, when given, the field.
 */
package tallario.commons.tokenizer.api

import tallario.commons.tokenizer.api.model.FieldLayout
import tallario.commons.tokenizer.api.model.RecordLayout

class TokenizerException extends Exception {

    TokenizerException(String message) {
        super(message)
    }

    TokenizerException(RecordLayout record, String message) {
        this(record.name, '', message)
    }

    TokenizerException(RecordLayout record, FieldLayout field, String message) {
        this(record.name, field.name, message)
    }

    TokenizerException(String recordName, String fieldName, String message) {
        // Example: record 'invoice', field 'total' and message 'bad' give "Error in 'invoice.yml'
        // field 'total': bad". An empty field name drops the field part.
        super("Error in '${recordName}.yml'${fieldName ? " field '" + fieldName + "'" : ''}: $message")
    }
}
