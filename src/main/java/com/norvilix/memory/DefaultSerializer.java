/*
 * Converts objects to and from byte arrays with standard Java object serialization. This is the
 * same encoding that MemoryManager.putObject and MemorySlot.getObject use inline when no
 * serializer is given, so bytes from serialize come back through deserialize.
 */
package com.norvilix.memory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DefaultSerializer {

	
    public static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
        ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
        try {
            // readObject throws ClassNotFoundException when the stored class cannot be loaded, and
            // the finally still closes the stream.
            return objectInputStream.readObject();
        } finally {
            objectInputStream.close();
        }
    }

    public static byte[] serialize(Object obj) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
        objectOutputStream.writeObject(obj);
        byte data[] = outputStream.toByteArray();
        return data;
    }


}
