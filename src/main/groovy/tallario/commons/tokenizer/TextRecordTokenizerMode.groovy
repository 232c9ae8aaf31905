/*
 * The record modes a layout may name: fixed-width or CSV.
 */
package tallario.commons.tokenizer

enum TextRecordTokenizerMode {

    fixed, csv

    static List<String> getValues() {
        values()*.name()
    }
}
