/*
 * Loads a small record from a fixed byte array with JAWB, prints its fields, then saves it into a
 * byte buffer and prints the bytes. Fields are read in declaration order, so count is set before
 * the array length and the condition that use it.
 */
import com.googlecode.elvora.BinaryType;
import com.googlecode.elvora.JAWB;
import com.googlecode.elvora.clues.SetArray;
import com.googlecode.elvora.clues.SetCondEqual;
import com.googlecode.elvora.clues.SetType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Loads a small record from bytes, prints it, saves it back and prints the bytes.
 */
public class Example
{
    static class Record
    {
        @SetType(type=BinaryType.UINT_16) int id;
        @SetType(type=BinaryType.UINT_8) int count;
        @SetType(type=BinaryType.UINT_8) @SetArray(dynamicLength="count") int[] values;
        @SetType(type=BinaryType.UINT_32) @SetCondEqual(fieldName="count", value=3) long checksum;
    }
    
    public static void main(String[] args) throws Exception
    {
        // Read big-endian, id is 0x0102 = 258 and count is 3. The values are 10, 20 and 30, and
        // because count equals 3, the last four bytes give checksum 60.
        byte[] data = {0x01, 0x02, 3, 10, 20, 30, 0, 0, 0, 60};
        Record record = JAWB.loadFrom(new ByteArrayInputStream(data),Record.class);
        System.out.println("id=" + record.id + " count=" + record.count + " values=" + Arrays.toString(record.values)
            + " checksum=" + record.checksum);
        
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        JAWB.saveTo(saved,record);
        System.out.println("saved=" + Arrays.toString(saved.toByteArray()));
    }
}
