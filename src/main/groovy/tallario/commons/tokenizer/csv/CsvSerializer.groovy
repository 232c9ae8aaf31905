/*
 * Writes objects as one delimited line: the base class supplies the field values, which are joined
 * and then ended with a separator, so [a, b] with ';' gives 'a;b;'.
 */
package tallario.commons.tokenizer.csv

import tallario.commons.tokenizer.api.RecordSerializer
import tallario.commons.tokenizer.api.model.RecordLayout

import groovy.util.logging.Slf4j

@Slf4j
class CsvSerializer extends RecordSerializer {

    @Override
    String serialize(RecordLayout record, Object...objects) {
        List fields = super.serializeToList(record, objects)
        String separator = record.fieldSeparator
        return fields.join(separator) + separator
    }
}
