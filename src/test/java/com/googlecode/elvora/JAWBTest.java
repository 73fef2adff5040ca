/*
 * Tests JAWB loading and saving on small annotated fixture classes, each paired with the byte
 * array it loads from. Loading tests check field values, conditions, listeners, converters and
 * error messages. The round-trip tests save loaded objects and compare the result with the source
 * bytes. Counts, condition fields and injected fields are declared ahead of the fields that use
 * them, because fields are handled in declaration order.
 */
package com.googlecode.elvora;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.googlecode.elvora.clues.SetArray;
import com.googlecode.elvora.clues.SetCondBigger;
import com.googlecode.elvora.clues.SetCondEqual;
import com.googlecode.elvora.clues.SetCondLesser;
import com.googlecode.elvora.clues.SetCondNotEqual;
import com.googlecode.elvora.clues.SetCondition;
import com.googlecode.elvora.clues.SetIgnored;
import com.googlecode.elvora.clues.SetInjection;
import com.googlecode.elvora.clues.SetItemPostVisitListener;
import com.googlecode.elvora.clues.SetPostVisitListener;
import com.googlecode.elvora.clues.SetPreVisitListener;
import com.googlecode.elvora.clues.SetType;
import com.googlecode.elvora.clues.types.DynamicLengthType;
import com.googlecode.elvora.clues.types.StaticLengthType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class JAWBTest
{
    /**
     * Each marked field is read unsigned and big-endian in its SetType width and then narrowed to
     * the Java field type. Unmarked and SetIgnored fields keep their initial values.
     */
    static class Numbers
    {
        @SetType(type=BinaryType.UINT_8) byte small;
        @SetType(type=BinaryType.UINT_16) short middle;
        @SetType(type=BinaryType.UINT_32) long big;
        @SetType(type=BinaryType.UINT_32) int wrapped;
        int untouched = 7;
        @SetIgnored @SetType(type=BinaryType.UINT_8) int ignored = 9;
    }
    /**
     * Eleven bytes cover widths 1+2+4+4. 0xC8 is 200, which a byte keeps as -56; 12 34 fills
     * middle; FF 00 00 01 gives big 0xFF000001; 00 00 00 05 gives wrapped 5.
     */
    static final byte[] NUMBERS = bytes(0xC8, 0x12, 0x34, 0xFF, 0, 0, 1, 0, 0, 0, 5);

    static class Outer
    {
        @SetType(type=BinaryType.UINT_8) int count;
        /**
         * Inner is built through Inner(int) with the already loaded count, and then its own value
         * field is read from the next byte.
         */
        @SetType(type=BinaryType.OBJECT) @SetInjection(fields="count") Inner inner;
    }
    static class Inner
    {
        /**
         * Has no SetType, so only the constructor sets it, and it is neither read nor written.
         */
        int given;
        @SetType(type=BinaryType.UINT_8) int value;
        Inner()
        {
        }
        Inner(int given)
        {
            this.given = given;
        }
    }
    /**
     * count 3 is injected as given, and 4 becomes inner.value; saving writes just these two bytes
     * back.
     */
    static final byte[] OUTER = bytes(3, 4);

    static class Arrayed
    {
        @SetType(type=BinaryType.UINT_8) int count;
        @SetType(type=BinaryType.UINT_16) @SetArray(staticLength=2) int[] fixed;
        @SetType(type=BinaryType.OBJECT) @SetArray(dynamicLength="count") Inner[] inners;
        /**
         * The default length 0 reads as many items as the stream reports available, here the last
         * three bytes. On saving it writes the whole array.
         */
        @SetType(type=BinaryType.UINT_8) @SetArray byte[] rest;
    }
    /**
     * count is 2, then 00 01 and 00 02 fill fixed, then 7 and 8 fill the two inners one byte each,
     * and 9 9 9 remain for rest.
     */
    static final byte[] ARRAYS = bytes(2, 0, 1, 0, 2, 7, 8, 9, 9, 9);

    static class Conditional
    {
        @SetType(type=BinaryType.UINT_8) int kind;
        @SetType(type=BinaryType.UINT_8) @SetCondEqual(fieldName="kind", value=1) int equal;
        @SetType(type=BinaryType.UINT_8) @SetCondNotEqual(fieldName="kind", value=1) int notEqual;
        @SetType(type=BinaryType.UINT_8) @SetCondBigger(fieldName="kind", value=0) int bigger;
        @SetType(type=BinaryType.UINT_8) @SetCondLesser(fieldName="kind", value=1) int lesser;
        @SetType(type=BinaryType.UINT_8) @SetCondition(methodName="hasTail") int tail;
        /**
         * Names a field that does not exist, yet the test expects this field to stay 0 with no
         * error, unlike a missing array length field.
         */
        @SetType(type=BinaryType.UINT_8) @SetCondEqual(fieldName="missing", value=0) int never;
        private boolean hasTail()
        {
            return this.kind==1;
        }
    }
    /**
     * With kind 1, equal, bigger (1 > 0) and tail are read as 10, 20 and 30. notEqual and lesser
     * (1 is not < 1) are skipped.
     */
    static final byte[] CONDITIONAL_1 = bytes(1, 10, 20, 30);
    /**
     * With kind 0, notEqual and lesser (0 < 1) are read as 10 and 20. equal, bigger (0 is not > 0)
     * and tail are skipped.
     */
    static final byte[] CONDITIONAL_0 = bytes(0, 10, 20);

    static class Listened
    {
        StringBuilder calls = new StringBuilder();
        /**
         * Without a name, the pre listener calls onPreVisitHead. It runs before head is set, so
         * loading records pre0, and the post listener after then records post5.
         */
        @SetType(type=BinaryType.UINT_8) @SetPreVisitListener @SetPostVisitListener(methodName="after") int head;
        /**
         * The default item listener onItemPostVisitItems returns the index unchanged, so all three
         * items are visited.
         */
        @SetType(type=BinaryType.UINT_8) @SetArray(staticLength=3) @SetItemPostVisitListener int[] items;
        /**
         * skip returns index+1 and the loop then adds one more. After item 0 the index reaches 2
         * and ends the array, so only 4 is read. It fires only on loading.
         */
        @SetType(type=BinaryType.UINT_8) @SetArray(staticLength=2)
        @SetItemPostVisitListener(methodName="skip", target=ListenerTarget.INPUT) int[] inputOnly;
        /**
         * The same skip fires only on saving, so loading fills both items and saving writes just
         * the first.
         */
        @SetType(type=BinaryType.UINT_8) @SetArray(staticLength=2)
        @SetItemPostVisitListener(methodName="skip", target=ListenerTarget.OUTPUT) int[] outputOnly;
        void onPreVisitHead()
        {
            this.calls.append("pre").append(this.head);
        }
        void after()
        {
            this.calls.append("post").append(this.head);
        }
        int onItemPostVisitItems(int index, ListenerTarget target)
        {
            this.calls.append(" ").append(index).append(target);
            return index;
        }
        int skip(int index, ListenerTarget target)
        {
            this.calls.append(" skip").append(target);
            return index+1;
        }
    }

    /**
     * A fixed two-byte ASCII converter whose created counts instances. The converter factory is
     * shared by all processors, so one instance serves every Pair field in the run.
     */
    public static class Pair implements StaticLengthType
    {
        static int created = 0;
        public Pair()
        {
            ++created;
        }
        public int getAcceptedLength()
        {
            return 2;
        }
        public byte[] toByteArray(Object obj)
        {
            return ((String)obj).getBytes(StandardCharsets.US_ASCII);
        }
        public Object fromByteArray(byte[] data)
        {
            return new String(data,StandardCharsets.US_ASCII);
        }
    }
    /**
     * Writes the string length as one leading char followed by the text. Reading takes one byte as
     * the length and then that many bytes, so hi travels as 2 h i.
     */
    public static class Text implements DynamicLengthType
    {
        public byte[] toByteArray(Object obj)
        {
            return ((char)((String)obj).length()+(String)obj).getBytes(StandardCharsets.US_ASCII);
        }
        public Object fromByteArray(InputStream in)
        {
            try
            {
                return new String(in.readNBytes(in.read()),StandardCharsets.US_ASCII);
            } catch (IOException thrown)
            {
                throw new UncheckedIOException(thrown);
            }
        }
    }
    static class Converted
    {
        @SetType(type=BinaryType.OBJECT, staticLengthType=Pair.class) String first;
        @SetType(type=BinaryType.OBJECT, dynamicLengthType=Text.class) String text;
        @SetType(type=BinaryType.OBJECT, staticLengthType=Pair.class) String second;
        @SetType(type=BinaryType.UINT_8) int tail;
    }
    /**
     * ab fills first, 2 h i fills text, cd fills second, and 9 fills tail.
     */
    static final byte[] CONVERTED = bytes('a', 'b', 2, 'h', 'i', 'c', 'd', 9);

    /**
     * Each Bad fixture names a missing injected field, array length field or pre listener method.
     * Loading reports each as a RuntimeException with its own message.
     */
    static class BadInjection
    {
        @SetType(type=BinaryType.OBJECT) @SetInjection(fields="missing") Inner inner;
    }
    static class BadLength
    {
        @SetType(type=BinaryType.UINT_8) @SetArray(dynamicLength="missing") int[] items;
    }
    static class BadListener
    {
        @SetType(type=BinaryType.UINT_8) @SetPreVisitListener(methodName="missing") int value;
    }

    static byte[] bytes(int... values)
    {
        byte[] bytes = new byte[values.length];
        for (int i=0; i<values.length; ++i)
        bytes[i] = (byte)values[i];
        return bytes;
    }

    static <T> T load(Class<T> type, byte[] data) throws IOException
    {
        return JAWB.loadFrom(new ByteArrayInputStream(data),type);
    }

    static byte[] save(Object object) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JAWB.saveTo(out,object);
        return out.toByteArray();
    }

    @Test
    public void loadsUnsignedBigEndianNumbersAndLeavesUnmarkedFields() throws IOException
    {
        Numbers numbers = load(Numbers.class,NUMBERS);
        assertEquals((byte)200,numbers.small);
        assertEquals(0x1234,numbers.middle);
        assertEquals(0xFF000001L,numbers.big);
        assertEquals(5,numbers.wrapped);
        assertEquals(7,numbers.untouched);
        assertEquals(9,numbers.ignored);
    }

    @Test
    public void loadsNestedObjectWithInjectedField() throws IOException
    {
        Outer outer = load(Outer.class,OUTER);
        assertEquals(3,outer.count);
        assertEquals(3,outer.inner.given);
        assertEquals(4,outer.inner.value);
    }

    @Test
    public void loadsStaticDynamicAndAvailableLengthArrays() throws IOException
    {
        Arrayed arrayed = load(Arrayed.class,ARRAYS);
        assertArrayEquals(new int[] {1, 2},arrayed.fixed);
        assertEquals(2,arrayed.inners.length);
        assertEquals(7,arrayed.inners[0].value);
        assertEquals(8,arrayed.inners[1].value);
        assertArrayEquals(bytes(9, 9, 9),arrayed.rest);
    }

    @Test
    public void conditionsDecideWhichFieldsAreRead() throws IOException
    {
        Conditional one = load(Conditional.class,CONDITIONAL_1);
        assertArrayEquals(new int[] {10, 0, 20, 0, 30, 0},
            new int[] {one.equal, one.notEqual, one.bigger, one.lesser, one.tail, one.never});
        Conditional zero = load(Conditional.class,CONDITIONAL_0);
        assertArrayEquals(new int[] {0, 10, 0, 20, 0, 0},
            new int[] {zero.equal, zero.notEqual, zero.bigger, zero.lesser, zero.tail, zero.never});
    }

    @Test
    public void listenersRunAroundFieldsAndMoveItemIndexOnLoading() throws IOException
    {
        Listened listened = load(Listened.class,bytes(5, 1, 2, 3, 4, 6, 7));
        assertEquals("pre0post5 0INPUT 1INPUT 2INPUT skipINPUT",listened.calls.toString());
        assertArrayEquals(new int[] {1, 2, 3},listened.items);
        assertArrayEquals(new int[] {4, 0},listened.inputOnly);
        assertArrayEquals(new int[] {6, 7},listened.outputOnly);
    }

    @Test
    public void convertersReadTheirBytesWithOneInstancePerClass() throws IOException
    {
        Converted converted = load(Converted.class,CONVERTED);
        assertEquals("ab",converted.first);
        assertEquals("hi",converted.text);
        assertEquals("cd",converted.second);
        assertEquals(9,converted.tail);
        assertEquals(1,Pair.created);
        // Hands back at most one byte per bulk read, so second comes out as cd only if the loader
        // keeps reading until both bytes of the Pair arrive.
        InputStream trickle = new FilterInputStream(new ByteArrayInputStream(CONVERTED))
        {
            public int read(byte[] buffer, int offset, int length) throws IOException
            {
                return super.read(buffer,offset,Math.min(length,1));
            }
        };
        assertEquals("cd",JAWB.loadFrom(trickle,Converted.class).second);
        // One byte cannot fill the two-byte Pair, so loading stops with the end-of-stream message.
        assertEquals("End of stream is reached, but loading has not been completed.",
            assertThrows(RuntimeException.class,() -> load(Converted.class,bytes('a'))).getMessage());
    }

    @Test
    public void loadingReportsStreamAndAnnotationErrors()
    {
        IOException failure = new IOException("broken");
        // Every read throws the same exception, which loadFrom must rethrow as that very object
        // rather than wrapped.
        InputStream broken = new InputStream()
        {
            public int read() throws IOException
            {
                throw failure;
            }
        };
        assertSame(failure,assertThrows(IOException.class,() -> JAWB.loadFrom(broken,Numbers.class)));
        assertEquals("End of stream is reached, but loading has not been completed.",
            assertThrows(RuntimeException.class,() -> load(Numbers.class,bytes(1, 2))).getMessage());
        assertEquals("Injection error: Field to be injected does not exist.",
            assertThrows(RuntimeException.class,() -> load(BadInjection.class,bytes(1))).getMessage());
        assertEquals("Length of array is proclaimed to be found in the field which does not exists.",
            assertThrows(RuntimeException.class,() -> load(BadLength.class,bytes(1))).getMessage());
        assertEquals("PreVisitListener: Requested method could not be found.",
            assertThrows(RuntimeException.class,() -> load(BadListener.class,bytes(1))).getMessage());
    }

    @Test
    public void savesToTheBytesItWasLoadedFrom() throws IOException
    {
        // Each fixture saved after loading must give back exactly its source bytes, so conditions,
        // lengths and converters decide writing the same way they decided reading.
        assertArrayEquals(NUMBERS,save(load(Numbers.class,NUMBERS)));
        assertArrayEquals(OUTER,save(load(Outer.class,OUTER)));
        assertArrayEquals(ARRAYS,save(load(Arrayed.class,ARRAYS)));
        assertArrayEquals(CONDITIONAL_1,save(load(Conditional.class,CONDITIONAL_1)));
        assertArrayEquals(CONDITIONAL_0,save(load(Conditional.class,CONDITIONAL_0)));
        assertArrayEquals(CONVERTED,save(load(Converted.class,CONVERTED)));
    }

    @Test
    public void itemListenerMovesIndexOnSavingForOutputAndAll() throws IOException
    {
        Listened listened = load(Listened.class,bytes(5, 1, 2, 3, 4, 6, 7));
        listened.calls.setLength(0);
        // head was already loaded, so pre now sees 5. inputOnly's listener does not fire on
        // saving, so both 4 and 0 are written, while outputOnly's skip leaves only 6.
        assertArrayEquals(bytes(5, 1, 2, 3, 4, 0, 6),save(listened));
        assertEquals("pre5post5 0OUTPUT 1OUTPUT 2OUTPUT skipOUTPUT",listened.calls.toString());
    }

    @Test
    public void savingReportsStreamError()
    {
        IOException failure = new IOException("broken");
        OutputStream broken = new OutputStream()
        {
            public void write(int value) throws IOException
            {
                throw failure;
            }
        };
        // Writing count fails first and the walk stops there, so the null inner of a new Outer is
        // never reached.
        assertSame(failure,assertThrows(IOException.class,() -> JAWB.saveTo(broken,new Outer())));
    }
}
