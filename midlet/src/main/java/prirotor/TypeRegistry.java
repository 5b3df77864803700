/*
 * Holds a fixed table of 25 predefined type descriptions, each a ClassInfo wrapped in a Slot with
 * two numbers, and lets callers look them up by table index, by negative typecode or by name.
 * ensureInitialized must run before any lookup: until then every slot is null, so typeAt,
 * findType, sizeOf and alignOf would throw a NullPointerException, and the cached typecodes are
 * still 0. Typecode and index are tied by index = -typecode - 1, so "int" is -1 at index 0 and
 * "sstring" is -25 at index 24.
 */
package prirotor;

import prirotor.context.Slot;

/**
 * ObjectCode type registry and static initialization facilities.
 *
 * <p>This class holds the table of 25 predefined ObjectCode types (indices
 * 0-24, keyed by negative typecodes -1 through -25) and keeps the typecodes
 * of frequently used types. The table is filled once by
 * {@link #ensureInitialized()}.
 *
 * <p>The type table contains: primitive types (int, double, char, etc.)
 * and built-in runtime types (string, shortRef, longRef, ClassInfo, etc.),
 * each with its size and alignment.
 *
 * @see Slot
 * @see ClassInfo
 */
final class TypeRegistry {
    /** Pool of predefined type descriptions.*/
    private static Slot[] types = new Slot[25];

    /**
     * These typecodes stay 0 until initTypes sets them to -15, -18 and -19; typeById returns null
     * for 0, so classInfoType and subclusterInfoType yield null before initialization.
     */
    private static short stringTypeId = 0;
    private static short classIndexTypeId = 0;
    private static short subclusterTypeId = 0;
    private static boolean initialized = false;

    private TypeRegistry() {
    }

    /**
     * Ensures type table is initialized exactly once.
     */
    static synchronized void ensureInitialized() {
        // The flag is set only after initTypes returns, and the method is synchronized, so among
        // callers that go through here only the first fills the table.
        if (initialized) {
            return;
        }
        initTypes();
        initialized = true;
    }

    private static synchronized void initTypes() {
        // All 25 slots are created before any field is added, because the field definitions below
        // fetch their types through typeAt and would hit null slots otherwise.
        types[0] = new Slot(new ClassInfo("int", (short)-1), 4, 0);
        types[1] = new Slot(new ClassInfo("unsignedInt", (short)-2), 4, 1);
        types[2] = new Slot(new ClassInfo("short", (short)-3), 2, 2);
        types[3] = new Slot(new ClassInfo("unsignedShort", (short)-4), 2, 3);
        types[4] = new Slot(new ClassInfo("byte", (short)-5), 1, 4);
        types[5] = new Slot(new ClassInfo("unsignedByte", (short)-6), 1, 5);
        types[6] = new Slot(new ClassInfo("boolean", (short)-7), 1, 6);
        types[7] = new Slot(new ClassInfo("char8", (short)-8), 1, 5);
        types[8] = new Slot(new ClassInfo("char16", (short)-9), 2, 8);
        types[9] = new Slot(new ClassInfo("float", (short)-10), 4, 9);
        types[10] = new Slot(new ClassInfo("double", (short)-11), 8, 10);
        types[11] = new Slot(new ClassInfo("shortRef", (short)-12), 4, 1);
        types[12] = new Slot(new ClassInfo("complex", (short)-13), 1, 12);
        types[13] = new Slot(new ClassInfo("array", (short)-14), 4, 1);
        types[14] = new Slot(new ClassInfo("string", (short)-15), 4, 1);
        types[15] = new Slot(new ClassInfo("typedShortRef", (short)-16), 4, 1);
        types[16] = new Slot(new ClassInfo("longRef", (short)-17), 4, 1);
        types[17] = new Slot(new ClassInfo("ClassIndex", (short)-18), 4, 1);
        types[18] = new Slot(new ClassInfo("SubclusterInfo", (short)-19), 4, 1);
        types[19] = new Slot(new ClassInfo("Any", (short)-20), 4, 1);
        types[20] = new Slot(new ClassInfo("AttributeInfo", (short)-21), 4, 1);
        types[21] = new Slot(new ClassInfo("AttributeArray", (short)-22), 4, 1);
        types[22] = new Slot(new ClassInfo("StringArray", (short)-23), 4, 1);
        types[23] = new Slot(new ClassInfo("ClassInfo", (short)-24), 4, 1);
        types[24] = new Slot(new ClassInfo("sstring", (short)-25), 4, 1);
        // Only the string typecode is set at this point; isValidTypeId uses it as its lower limit.
        stringTypeId = -15;

        // Fields of the composite predefined types
        ClassInfo basis;

        // Composite types take their field types from entries already created above; for example
        // string gets an index field typed by entry 13 (array) and a values field typed by entry 8
        // (char16).
        basis = types[14].desc;
        basis.addField(new GeoCell("index", (short)13, TypeRegistry.typeAt(13), 1, null));
        basis.addField(new GeoCell("values", (short)8, TypeRegistry.typeAt(8), 1, null));
        basis = types[15].desc;
        basis.addField(new GeoCell("classId", (short)2, TypeRegistry.typeAt(2), 1, null));
        basis.addField(new GeoCell("ref", (short)11, TypeRegistry.typeAt(11), 1, null));
        basis = types[16].desc;
        basis.addField(new GeoCell("cluster", (short)1, TypeRegistry.typeAt(1), 1, null));
        basis.addField(new GeoCell("classId", (short)2, TypeRegistry.typeAt(2), 1, null));
        basis.addField(new GeoCell("ref", (short)11, TypeRegistry.typeAt(11), 1, null));
        basis = types[17].desc;
        classIndexTypeId = -18;
        basis.addField(new GeoCell("classId", (short)2, TypeRegistry.typeAt(2), 1, null));
        basis.addField(new GeoCell("size", (short)1, TypeRegistry.typeAt(1), 1, null));
        basis = types[18].desc;
        subclusterTypeId = -19;
        basis.addField(new GeoCell("library", (short)1, TypeRegistry.typeAt(1), 1, null));
        basis.addField(new GeoCell("position", (short)1, TypeRegistry.typeAt(1), 1, null));
        basis = types[19].desc;
        basis.addField(new GeoCell("Any", (short)1, TypeRegistry.typeAt(1), 1, null));
        basis = types[20].desc;
        // This addField overload embeds a whole predefined type, here string, as the name field;
        // entries 14, 20, 21 and 22 are all filled before ClassInfo at 23 refers to them.
        basis.addField("name", types[14].desc);
        basis.addField(new GeoCell("classInfo", (short)2, TypeRegistry.typeAt(2), 1, null));
        basis.addField(new GeoCell("layout", (short)5, TypeRegistry.typeAt(5), 1, null));
        basis = types[21].desc;
        basis.addField(new GeoCell("index", (short)13, TypeRegistry.typeAt(13), 1, null));
        basis.addField("values", types[20].desc);
        basis = types[22].desc;
        basis.addField(new GeoCell("index", (short)13, TypeRegistry.typeAt(13), 1, null));
        basis.addField("values", types[14].desc);
        basis = types[23].desc;
        basis.addField("name", types[14].desc);
        basis.addField(new GeoCell("parent", (short)2, TypeRegistry.typeAt(2), 1, null));
        basis.addField("attributes", types[21].desc);
        basis.addField("enumStrings", types[22].desc);
    }

    /**
     * Returns the predefined type at the given table index.
     */
    static ClassInfo typeAt(int index) {
        return types[index].desc;
    }

    static ClassInfo classInfoType() {
        return typeById(classIndexTypeId);
    }
 
    static ClassInfo subclusterInfoType() {
        return typeById(subclusterTypeId);
    }
 
    static ClassInfo findType(String name) {
        // Linear scan in table order returning the first matching name, or null when none matches;
        // the 25 names are distinct and compared case-sensitively.
        for (int i = 0; i < types.length; i++) {
            if (types[i].desc.getName().equals(name)) {
                return types[i].desc;
            }
        }
        return null;
    }

    static ClassInfo typeById(int typecode) {
        if (typecode >= 0) {
            return null;
        }
        // Example: -12 gives index 11 (shortRef). Codes below -25 fall outside the 25-slot array
        // and throw ArrayIndexOutOfBoundsException.
        return types[-typecode - 1].desc;
    }

    /**
     * Takes a table index, not a typecode, so the double entry is read with sizeOf(10), not
     * sizeOf(-11); alignOf uses the same indexing.
     */
    static int sizeOf(int kode) {
        return types[kode].length;
    }

    static int alignOf(int kode) {
        return types[kode].offset;
    }

    static boolean isValidTypeId(short typecode) {
        // Accepts only -1 through -14: zero and positive codes fail, and so do -15 (string) and
        // every code below it. Before initialization stringTypeId is 0, so every typecode is
        // rejected.
        if (typecode >= 0 || typecode <= stringTypeId) {
            return false;
        }
        return true;
    }
}
