/*
 * Tests of TextRecordTokenizer through its public calls, with the layouts in src/test/resources.
 */
package tallario.commons.tokenizer

import tallario.commons.tokenizer.api.TokenizerException

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.function.Executable
import org.springframework.context.annotation.AnnotationConfigApplicationContext

import java.text.SimpleDateFormat

import static org.junit.jupiter.api.Assertions.assertEquals
import static org.junit.jupiter.api.Assertions.assertSame
import static org.junit.jupiter.api.Assertions.assertThrows

class TextRecordTokenizerTest {

    /**
     * Target bean for deserialize; its fields span the person, ledger and r1 layouts, and the Long
     * and Double types are what the assertions compare against, such as 42L and 1234.5d.
     */
    static class Item {
        String name
        Long age
        Double salary
        Date born
        Double amount
        String note
    }

    /**
     * JUnit 5 makes a new test instance per method by default, so each test starts with an empty
     * layout cache; refusesBadLayouts relies on this.
     */
    TextRecordTokenizer tokenizer = new TextRecordTokenizer()
    SimpleDateFormat day = new SimpleDateFormat('yyyy-MM-dd')

    /**
     * Runs the closure as an Executable, requires a TokenizerException and matches its message
     * exactly.
     */
    private void assertFails(String message, Closure call) {
        assertEquals(message, assertThrows(TokenizerException, call as Executable).message)
    }

    @Test
    void loadsLayoutWithDefaultsAndCachesIt() {
        // The index operator loads the named layout; the list checks the defaults it gets when the
        // file omits them.
        def layout = tokenizer['person']
        assertEquals(['fixed', ';', ',', 2, true], [layout.mode, layout.fieldSeparator, layout.decimalSeparator, layout.decimalPrecision, layout.decimalRounding])
        assertEquals(['name', 'age', 'salary', 'born'], layout.fields.values()*.name)
        // The parsed layout is stored in recordLayouts, and a second lookup returns the same
        // instance.
        assertSame(layout, tokenizer.recordLayouts['person'])
        assertSame(layout, tokenizer['person'])
    }

    /**
     * Later sources win: the Item's salary 1 is replaced by the map's 1234.5, written as '
     * 1234,50'. Widths 10 + 3 + 9 + 8 give the 30-character record.
     */
    @Test
    void serializesFixedWidth() {
        // An integer field with no align or filler is written right-aligned and zero-filled.
        assertEquals('Mario     042  1234,5019820315',
                tokenizer.serialize('person', new Item(name: 'Mario', salary: 1), [age: 42, salary: 1234.5, born: day.parse('1982-03-15')]))
        // A null date in a nullable field is written blank.
        assertEquals('Ann       007     1,00        ', tokenizer.serialize('person', [name: 'Ann', age: 7, salary: 1]))
    }

    @Test
    void deserializesFixedWidth() {
        Item item = tokenizer.deserialize('person', 'Mario     042  1234,5019820315', Item)
        assertEquals(['Mario', 42L, 1234.5d, '1982-03-15'], [item.name, item.age, item.salary, day.format(item.born)])
        // A blank date deserializes to null, not to a parse error.
        item = tokenizer.deserialize('person', 'Ann       007     1,00        ', Item)
        assertEquals(['Ann', 7L, 1d, null], [item.name, item.age, item.salary, item.born])
    }

    @Test
    void serializesCsv() {
        // Ledger uses '#' between fields, '.' grouping, ',' decimals and three rounded decimals,
        // so 1234567.8915 becomes '1.234.567,892'. Each field is followed by the separator, hence
        // the trailing '#'.
        assertEquals('X#1.234.567,892#7#', tokenizer.serialize('ledger', [name: 'X', amount: 1234567.8915, age: 7]))
    }

    @Test
    void deserializesCsv() {
        Item item = tokenizer.deserialize('ledger', 'X#1.234.567,892#7#', Item)
        assertEquals(['X', 1234567.892d, 7L], [item.name, item.amount, item.age])
    }

    @Test
    void springScanMakesTokenizerBean() {
        // Scanning the package registers TextRecordTokenizer as a bean; amount 1 comes out as
        // '1,000' with ledger's three decimals.
        def context = new AnnotationConfigApplicationContext('tallario.commons.tokenizer')
        assertEquals('X#1,000#2#', context.getBean(TextRecordTokenizer).serialize('ledger', [name: 'X', amount: 1, age: 2]))
        context.close()
    }

    @Test
    void refusesBadLayouts() {
        assertFails("Cannot find file '/missing.yml' in classpath") { tokenizer['missing'] }
        assertFails("Error in 'bad-mode.yml': Valore non valido 'foo'. Valori validi: [fixed, csv].") { tokenizer['bad-mode'] }
        assertFails("Error in 'no-type.yml' field 'name': Property 'type' is mandatory.") { tokenizer['no-type'] }
        assertFails("Error in 'no-length.yml' field 'name': Property 'length' is mandatory and cannot be '0' for 'fixed' mode.") { tokenizer['no-length'] }
        assertFails("Error in 'bad-align.yml' field 'name': Invalid alignment value 'C'. Use 'L' or 'R'.") { tokenizer['bad-align'] }
        assertFails("Error in 'no-format.yml' field 'born': Property 'format' is mandatory for 'Date' type.") { tokenizer['no-format'] }
        // Layouts that fail to load are not cached.
        assertEquals([:], tokenizer.recordLayouts)
    }

    @Test
    void checksRecordShape() {
        // The record is checked against the summed field widths, 5 against 30, before any field is
        // read.
        assertFails("Error in 'person.yml': Trying to read a record with total length of '5' but total fields lenght in 'person.yml' is '30'") {
            tokenizer.deserialize('person', 'Mario', Item)
        }
        // 'A;12' splits into two columns, fewer than r1's three.
        assertFails("Error in 'r1.yml': The record contains less columns than the '3' declared in 'r1.yml'") {
            tokenizer.deserialize('r1', 'A;12', Item)
        }
        assertEquals('A;12;;', tokenizer.serialize('r1', [name: 'A', amount: 12]))
        Item item = tokenizer.deserialize('r1', 'A;12;;', Item)
        // An empty CSV column reads back as '' for a String field, not null.
        assertEquals(['A', 12d, ''], [item.name, item.amount, item.note])
    }

    @Test
    void formatsFieldValues() {
        // A null note is written as 'N/A' padded, and 'ABCDEFG' is cut down to 'ABCD'.
        assertEquals('N/A  A1ABCD', tokenizer.serialize('values', [note: null, name: 'A1', code: 'ABCDEFG']))
        assertFails("Error in 'values.yml' field 'name': Trying to serialize a 'null' value but 'nullable' is set to 'false'") {
            tokenizer.serialize('values', [note: 'x'])
        }
        assertEquals('A;12;x;', tokenizer.serialize('r1', [name: 'A', amount: 12, note: 'x']))
        // In r1 a null amount is written as an empty column.
        assertEquals('A;;x;', tokenizer.serialize('r1', [name: 'A', note: 'x']))
        // With zero decimals and no rounding, 1234.567 is refused rather than rounded.
        assertFails("Error in 'r1.yml' field 'amount': Cannot serialize value '1234.567' with '3' decimals into a string format with '0' decimals when 'decimalRounding' is set to 'false'.") {
            tokenizer.serialize('r1', [name: 'A', amount: 1234.567, note: 'x'])
        }
        // A non-numeric string for a numeric field fails at serialize time.
        assertFails("Error in 'r1.yml' field 'amount': Value 'abc' is not a valid number.") {
            tokenizer.serialize('r1', [name: 'A', amount: 'abc', note: 'x'])
        }
    }
}
