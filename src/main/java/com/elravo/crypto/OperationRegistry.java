/*
 * Holds the shared slot array and a map of every Operation keyed by its order. The steps exchange
 * data only through these static slots. For example, one step leaves a Cipher in slot 2, another
 * initializes it, and another runs it. Callers must fill slots 3 and 4 and run the steps
 * themselves.
 */
package com.elravo.crypto;

import java.util.Map;
import java.util.TreeMap;

public final class OperationRegistry
{
    /* shared working slots the operations read and write */
    public static Object[] slots;
    /* operations keyed by their order */
    public static Map operations;

    static
    {
        // Slot use: 0 is the working value, 1 is the KeyFactory, 2 is the Cipher, 3 is the encoded
        // input text and 4 is the List of KeyValuePair.
        slots = new Object[5];

        // TreeMap keeps operations in ascending order. An operation with a duplicate order would
        // replace the earlier one.
        operations = new TreeMap();

        Operation op = new SortPairsOp();
        operations.put(op.getOrder(), op);

        op = new CipherInitOp();
        operations.put(op.getOrder(), op);

        op = new ConcatPairsOp();
        operations.put(op.getOrder(), op);

        op = new CipherGetInstanceOp();
        operations.put(op.getOrder(), op);

        op = new GeneratePrivateKeyOp();
        operations.put(op.getOrder(), op);

        op = new StringDecodeOp();
        operations.put(op.getOrder(), op);

        op = new PrivateKeySpecOp();
        operations.put(op.getOrder(), op);

        op = new Md5HexOp();
        operations.put(op.getOrder(), op);

        op = new Md5Op();
        operations.put(op.getOrder(), op);

        op = new PackageNameOp();
        operations.put(op.getOrder(), op);

        op = new BytesToStringOp();
        operations.put(op.getOrder(), op);

        op = new KeyFactoryOp();
        operations.put(op.getOrder(), op);

        op = new CipherDoFinalOp();
        operations.put(op.getOrder(), op);
    }
}
