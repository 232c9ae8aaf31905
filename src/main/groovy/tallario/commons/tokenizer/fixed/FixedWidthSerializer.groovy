/*
 * Builds a fixed-width line by concatenating the field strings returned by the inherited
 * serializeToList, in the order it returns them.
 */
package tallario.commons.tokenizer.fixed

import tallario.commons.tokenizer.api.RecordSerializer
import tallario.commons.tokenizer.api.model.RecordLayout

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class FixedWidthSerializer extends RecordSerializer {

    private final static transient Logger log = LoggerFactory.getLogger(FixedWidthSerializer.class.name)

    @Override
    String serialize(RecordLayout record, Object...objects) {
        List fields = super.serializeToList(record, objects)
        // The empty separator means each column's width comes only from serializeToList; this
        // method adds no padding and makes no length check.
        fields.join('')
    }

}
