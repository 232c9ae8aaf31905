/*
 * Turns objects into text records and back, using record layouts described in YAML files on the
 * classpath. Each layout is loaded on first use, filled with default settings, validated and
 * cached in a map keyed by its name. `serialize` and `deserialize` fetch the layout through
 * `this[name]`, which loads it if it is not cached yet. The layout's mode then picks a fixed-width
 * or CSV implementation, and a new one is created for every call. The only state shared between
 * calls is the layout cache.
 */
package tallario.commons.tokenizer

import tallario.commons.tokenizer.api.RecordDeserializer
import tallario.commons.tokenizer.api.RecordSerializer
import tallario.commons.tokenizer.api.TokenizerException
import tallario.commons.tokenizer.api.model.FieldLayout
import tallario.commons.tokenizer.api.model.RecordLayout
import tallario.commons.tokenizer.csv.CsvDeserializer
import tallario.commons.tokenizer.csv.CsvSerializer
import tallario.commons.tokenizer.fixed.FixedWidthDeserializer
import tallario.commons.tokenizer.fixed.FixedWidthSerializer

import groovy.util.logging.Slf4j
import org.springframework.stereotype.Component
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.Constructor

@Slf4j
@Component
class TextRecordTokenizer {

    /**
     * Cache of validated layouts keyed by the name passed to loadRecordLayout. A layout is added
     * only after it passes the integrity checks.
     */
    Map<String, RecordLayout> recordLayouts = [:]

    /**
     * Loads and stores a record layout
     * @param recordLayoutName the name of the YML file in classpath
     */
    void loadRecordLayout(String recordLayoutName) {
        // For example, the name 'invoice' resolves to '/invoice.yml' at the classpath root.
        String path = "/${recordLayoutName}.yml"
        InputStream is = getClass().getResourceAsStream(path)
        if (!is) {
            throw new TokenizerException("Cannot find file '$path' in classpath")
        }
        Yaml yaml = new Yaml(new Constructor(RecordLayout))
        RecordLayout recordLayout = is.withStream { yaml.load(it) }
        // Sets the layout name to the requested name, replacing any name given in the YAML.
        recordLayout.name = recordLayoutName

        // Defaults come first so the integrity checks see the filled-in values, such as the
        // default mode.
        setRecordDefaults(recordLayout)
        checkRecordIntegrity(recordLayout)

        // Stored only after validation, so a layout that fails a check is never cached and is read
        // again from the file on the next lookup.
        recordLayouts[recordLayoutName] = recordLayout

        log.info("Loaded record layout '${recordLayoutName}.yml'")
    }

    /**
     * Converts objects into a text record using the selected layout
     * @param recordLayoutName the text record layout to use
     * @param objects the objects to serialize
     * @return a string representing the resulting record
     */
    String serialize(String recordLayoutName, Object... objects) {
        // Groovy turns the subscript into a call to getAt, which loads the layout if it is not
        // cached yet.
        RecordLayout recordLayout = this[recordLayoutName]
        TextRecordTokenizerMode mode = recordLayout.mode

        RecordSerializer serializer = null
        switch (mode) {
            case TextRecordTokenizerMode.fixed:
                serializer = new FixedWidthSerializer()
                break
            case TextRecordTokenizerMode.csv:
                serializer = new CsvSerializer()
                break
        }

        return serializer.serialize(recordLayout, objects)
    }

    /**
     * Converts a text record into an object using the selected layout
     * @param recordLayoutName the text record layout to use
     * @param record the source record to deserialise
     * @param objectClass the desired return class
     * @return the object type corresponding to the selected objectClass representing the mapped object
     */
    def deserialize(String recordLayoutName, String record, Class objectClass) {
        RecordLayout recordLayout = this[recordLayoutName]
        TextRecordTokenizerMode mode = recordLayout.mode

        RecordDeserializer deserializer = null
        switch (mode) {
            case TextRecordTokenizerMode.fixed:
                deserializer = new FixedWidthDeserializer()
                break
            case TextRecordTokenizerMode.csv:
                deserializer = new CsvDeserializer()
                break
        }

        return deserializer.deserialize(recordLayout, record, objectClass)
    }

    /**
     * Returns an already loaded record layout or loads it otherwise
     */
    RecordLayout getAt(String recordLayoutName) {
        RecordLayout recordLayout = recordLayouts[recordLayoutName]
        if (!recordLayout) {
            loadRecordLayout(recordLayoutName)
        }

        return recordLayouts[recordLayoutName]
    }

    /**
     * Setup a record layout with default values
     * @param record the record layout
     */
    private void setRecordDefaults(RecordLayout record) {
        // Groovy's elvis operator replaces any false value, including empty strings and null, with
        // the default; rounding and precision compare with null, so false and 0 are kept.
        record.groupingSeparator = record.groupingSeparator ?: ''
        record.decimalSeparator = record.decimalSeparator ?: ','
        record.decimalRounding = (record.decimalRounding == null ? true : record.decimalRounding)
        record.decimalPrecision = (record.decimalPrecision == null ? 2 : record.decimalPrecision)
        record.fieldSeparator = record.fieldSeparator ?: ';'
        // A layout that does not state a mode is treated as fixed-width.
        record.mode = record.mode ?: TextRecordTokenizerMode.fixed as String

        // Each field takes its name from its key
        for (field in record.fields) {
            String fieldName = field.key
            FieldLayout fieldLayout = field.value
            fieldLayout.name = fieldName
        }
    }

    /**
     * Checks whether the record and its fields are configured properly
     * @param record the record layout
     */
    private void checkRecordIntegrity(RecordLayout record) {
        List modes = TextRecordTokenizerMode.values

        // Rejects a mode that is not listed in the modes taken from TextRecordTokenizerMode.
        if (record.mode && !(record.mode in modes)) {
            throw new TokenizerException(record, "Valore non valido '${record.mode}'. Valori validi: ${modes}.")
        }
        for (field in record.fields) {
            FieldLayout fieldLayout = field.value
            // Checks the fields in map order and stops at the first field that fails.
            checkFieldIntegrity(record, fieldLayout)
        }
    }

    /**
     * Checks whether a single field is configured properly
     * @param record the record layout
     * @param field the field layout
     */
    private void checkFieldIntegrity(RecordLayout record, FieldLayout field) {
        if (!field.type) {
            throw new TokenizerException(record, field, "Property 'type' is mandatory.")
        }

        TextRecordTokenizerMode mode = record.mode

        if (mode == TextRecordTokenizerMode.fixed) {
            // Groovy truth rejects both a missing length and a length of 0.
            if (!field.length) {
                throw new TokenizerException(record, field, "Property 'length' is mandatory and cannot be '0' for '$mode' mode.")
            }
        }

        if (mode == TextRecordTokenizerMode.csv) {
            // This check depends on the layout's mode and not on the field, yet it runs once for
            // every field.
            if (!record.fieldSeparator) {
                throw new TokenizerException(record, "Property 'fieldSeparator' is mandatory in '$mode' mode.")
            }
        }

        // Alignment is optional, but when it is given it must be exactly 'L' or 'R'.
        if (field.align && !(field.align in ['L','R'])) {
            throw new TokenizerException(record, field, "Invalid alignment value '${field.align}'. Use 'L' or 'R'.")
        }

        // Fields of type 'D' need a format before they can be parsed or printed.
        if (field.type == 'D' && !field.format) {
            throw new TokenizerException(record, field, "Property 'format' is mandatory for 'Date' type.")
        }
    }
}
