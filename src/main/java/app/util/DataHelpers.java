/*
 * Static, stateless helpers that each bundle a short, fixed sequence of calls so callers can do it
 * in one step. They cover string and StringBuilder assembly, steps of Stone JSON field writing and
 * reading, BouncyCastle provider and OID-table registration, Android dialog, resource and logging
 * calls, batched SQL execution and map or vector insertion. The class holds no state of its own.
 * Methods that take a StringBuilder append to the caller's builder in place, so its earlier
 * content stays and appears in any returned string. The serializer helpers chain: each writes one
 * value, then the next field's name, and returns the serializer for that field's value.
 */
package app.util;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.codec.IntSizes;

import com.dropbox.core.stone.StoneSerializer;
import com.dropbox.core.stone.StoneSerializers;
import com.dropbox.core.v2.teamlog.EventDetails;
import com.dropbox.core.v2.teamlog.EventType;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.renvorio.mdcoder.ui.screen.PatientListFieldsScreen;
import com.renvorio.mdcoder.ui.screen.PatientsScreen;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.remotting.MessageServiceIntegrationImpl;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import kotlin.jvm.functions.Function1;

import net.sqlcipher.database.SQLiteDatabase;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.crypto.digests.RIPEMD320Digest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.symmetric.AESMappings;

public class DataHelpers {

    /**
     * Subtracts, multiplies, then adds, in float arithmetic; for example (5 - 1) * 2 + 3 = 11.
     */
    public static float scaleOffset(float a, float b, float c, float d) {
        return ((a - b) * c) + d;
    }

    public static int sumFour(int a, int b, int c, int d) {
        return a + b + c + d;
    }

    /**
     * Copies the manager's position code onto the selection as a side effect; the returned sum
     * ignores both objects.
     */
    public static int applyPosCode(CodeManager manager, CodeSelection cs, int offset, int pos) {
        cs.setPosCode(manager.getPosCode());
        return pos + offset;
    }

    /**
     * String.valueOf turns a null string into "null", so null counts as length 4 instead of
     * throwing.
     */
    public static int lengthWithOffset(String s, int count) {
        return count + String.valueOf(s).length();
    }

    public static AlertDialog.Builder configureDialog(AlertDialog.Builder builder, String title, boolean cancelable, String message) {
        return builder.setTitle(title).setCancelable(cancelable).setMessage(message);
    }

    /**
     * Order matters for valid JSON: the pending value is written through outer before the next
     * field name. The caller must then serialize that field's value with the returned boolean
     * serializer, or the object is left with a dangling name.
     */
    public static StoneSerializer serializeStringField(StoneSerializer outer, String value, JsonGenerator gen, String fieldName) throws IOException {
        outer.serialize(value, gen);
        gen.writeFieldName(fieldName);
        return StoneSerializers.boolean_();
    }

    public static StoneSerializer serializeListField(StoneSerializer outer, List value, JsonGenerator gen, String fieldName) throws IOException {
        outer.serialize(value, gen);
        gen.writeFieldName(fieldName);
        return StoneSerializers.boolean_();
    }

    /**
     * Writes only a field name and hands back a serializer that accepts null, so the caller's next
     * serialize call supplies the value or a JSON null.
     */
    public static StoneSerializer writeNullableBooleanField(JsonGenerator outer, String fieldName) throws IOException {
        outer.writeFieldName(fieldName);
        return StoneSerializers.nullable(StoneSerializers.boolean_());
    }

    public static StoneSerializer serializeBooleanField(boolean flag, StoneSerializer outer, JsonGenerator gen, String fieldName) throws IOException {
        outer.serialize(Boolean.valueOf(flag), gen);
        gen.writeFieldName(fieldName);
        return StoneSerializers.boolean_();
    }

    /**
     * The boxed index is unboxed before subtracting, so a null index throws NullPointerException;
     * index 5 with base 2 reads position 3.
     */
    public static UdfField getUdfFieldAt(Integer index, int base, Vector vector) {
        return UdfUtil.getUdfField(vector, index - base);
    }

    public static Object deserializeNullableBoolean(JsonParser parser) throws IOException {
        return StoneSerializers.nullable(StoneSerializers.boolean_()).deserialize(parser);
    }

    /**
     * The char is boxed to Character before being passed to the function.
     */
    public static Object invokeOnCharAt(CharSequence cs, int idx, Function1 fn) {
        return fn.invoke(cs.charAt(idx));
    }

    /**
     * The int goes to the StringBuilder constructor, which takes it as initial capacity, so first
     * never appears in the output; (16, "a", 7) yields "a7".
     */
    public static String buildStringWithInts(int first, String second, int second2) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        sb.append(second2);
        return sb.toString();
    }

    /**
     * As above, first only sizes the builder; the result is the three strings joined.
     */
    public static String buildStringFromThree(int first, String second, String second2, String third) {
        StringBuilder sb = new StringBuilder(first);
        sb.append(second);
        sb.append(second2);
        sb.append(third);
        return sb.toString();
    }

    public static String getTrimmedText(EditText editText) {
        return editText.getText().toString().trim();
    }

    /**
     * The local alias is the same object as builder, so the tag name is appended to the caller's
     * builder and the whole accumulated text is returned.
     */
    public static String appendEventDetailsTag(EventDetails.Tag tag, StringBuilder builder) {
        StringBuilder b = builder;
        b.append(tag.name());
        return builder.toString();
    }

    public static String appendEventTypeTag(EventType.Tag tag, StringBuilder builder) {
        StringBuilder b = builder;
        b.append(tag.name());
        return builder.toString();
    }

    public static String appendClassName(Class cls, StringBuilder builder) {
        StringBuilder b = builder;
        b.append(cls.getName());
        return builder.toString();
    }

    public static String appendClassNameWithSuffix(Class cls, StringBuilder builder, String suffix) {
        StringBuilder b = builder;
        b.append(cls.getName());
        b.append(suffix);
        return builder.toString();
    }

    public static String appendException(Exception e, StringBuilder builder) {
        StringBuilder b = builder;
        b.append(e.toString());
        return builder.toString();
    }

    /**
     * Uses the runtime class, so a subclass instance reports the subclass name; a null obj throws.
     */
    public static String appendObjectClassName(Object obj, StringBuilder builder) {
        StringBuilder b = builder;
        b.append(obj.getClass().getName());
        return builder.toString();
    }

    public static String appendObjectClassNameWithSuffix(Object obj, StringBuilder builder, String suffix) {
        StringBuilder b = builder;
        b.append(obj.getClass().getName());
        b.append(suffix);
        return builder.toString();
    }

    /**
     * The cut starts offset characters after the first occurrence of ch. "key=val" with '=' and 1
     * gives "val". When ch is absent indexOf is -1: offset 1 returns the whole string, offset 0
     * throws StringIndexOutOfBoundsException.
     */
    public static String substringFrom(String data, int ch, int offset) {
        return data.substring(data.indexOf(ch) + offset);
    }

    public static String concatWithInt(String prefix, int mid, String suffix) {
        return prefix + mid + suffix;
    }

    public static String concatMixedInts(String start, int a, String mid, int b) {
        return start + a + mid + b;
    }

    public static String appendSubstring(String data, int startIndex, StringBuilder builder) {
        StringBuilder b = builder;
        b.append(data.substring(startIndex));
        return builder.toString();
    }

    public static String concatLong(String prefix, long value) {
        return prefix + value;
    }

    /**
     * The fragment is inserted through its toString, or "null" when it is null.
     */
    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    public static String concatIOException(String prefix, IOException error) {
        return prefix + error;
    }

    public static String concatException(String prefix, Exception error) {
        return prefix + error;
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String concatFour(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    /**
     * The label goes through StringUtil.cleanLabel before being appended to the caller's builder.
     */
    public static String appendCleanLabel(String label, StringBuilder builder) {
        StringBuilder b = builder;
        b.append(StringUtil.cleanLabel(label));
        return builder.toString();
    }

    public static String appendIntAndString(StringBuilder builder, int count, String label) {
        StringBuilder b = builder;
        b.append(count);
        b.append(label);
        return builder.toString();
    }

    public static String appendTwo(StringBuilder builder, String code, String display) {
        StringBuilder b = builder;
        b.append(code);
        b.append(display);
        return builder.toString();
    }

    public static String appendThree(StringBuilder builder, String code, String display, String source) {
        StringBuilder b = builder;
        b.append(code);
        b.append(display);
        b.append(source);
        return builder.toString();
    }

    public static String appendFourToString(StringBuilder builder, String first, String second, String third, String fourth) {
        StringBuilder b = builder;
        b.append(first);
        b.append(second);
        b.append(third);
        b.append(fourth);
        return builder.toString();
    }

    /**
     * The identifier is appended in its string form, then the suffix.
     */
    public static String appendOidAndString(StringBuilder builder, DERObjectIdentifier id, String suffix) {
        StringBuilder b = builder;
        b.append(id);
        b.append(suffix);
        return builder.toString();
    }

    /**
     * Appends the element count as decimal digits, not the elements themselves.
     */
    public static String appendSequenceSize(ASN1Sequence sequence, StringBuilder builder) {
        StringBuilder b = builder;
        b.append(sequence.size());
        return builder.toString();
    }

    public static String appendCipherClassName(CipherParameters params, StringBuilder builder) {
        StringBuilder b = builder;
        b.append(params.getClass().getName());
        return builder.toString();
    }

    /**
     * append(char) adds the character itself, not its numeric code.
     */
    public static StringBuilder newBuilderFromChar(char value) {
        return new StringBuilder().append(value);
    }

    public static StringBuilder newBuilderFromString(String value) {
        return new StringBuilder().append(value);
    }

    public static StringBuilder newBuilderMixed(String a, int count, String b, int mode, String c) {
        return new StringBuilder().append(a).append(count).append(b).append(mode).append(c);
    }

    /**
     * The key is everything already in builder plus the OID, so with "p." in builder and OID "1.2"
     * the key is "p.1.2". The returned builder is new and starts with reset, giving the caller a
     * fresh prefix for the next mapping while the old builder is left behind.
     */
    public static StringBuilder putOidMapping(StringBuilder builder, DERObjectIdentifier oid, AESMappings mappings, String value, String reset) {
        StringBuilder b = builder;
        b.append(oid);
        mappings.put(b.toString(), value);
        return new StringBuilder().append(reset);
    }

    /**
     * Registers both key/value pairs in order, so if altKey equals key the second value overwrites
     * the first; the returned builder is new and empty.
     */
    public static StringBuilder putTwoProviderEntries(BouncyCastleProvider provider, String key, String value, String altKey, String altValue) {
        provider.put(key, value);
        provider.put(altKey, altValue);
        return new StringBuilder();
    }

    /**
     * The new empty list is both stored and returned, so items the caller adds later appear in the
     * map's entry; an existing entry for key is replaced.
     */
    public static ArrayList putNewListInLinkedMap(LinkedHashMap map, Object key) {
        ArrayList list = new ArrayList();
        map.put(key, list);
        return list;
    }

    public static ArrayList putNewListInMap(Map map, Object key) {
        ArrayList list = new ArrayList();
        map.put(key, list);
        return list;
    }

    /**
     * Boxes explicitly with new Integer, so each added element is a distinct Integer instance.
     */
    public static void addIntegerToVector(int value, Vector vector) {
        vector.add(new Integer(value));
    }

    /**
     * Adds every value of the field's UDF to target in the order the collection yields them.
     */
    public static void addUdfValues(UdfField field, BigVector target) {
        target.addAll(field.getUdf().getValues());
    }

    public static void setTextColorFromResource(PatientsScreen screen, int colorId, TextView view) {
        view.setTextColor(screen.getResources().getColor(colorId));
    }

    /**
     * Appends session, first and second in that order, so consumers can read them positionally.
     */
    public static void addSessionAndStrings(PatientHelper helper, Vector vector, String first, String second) {
        vector.addElement(helper.getSession());
        vector.addElement(first);
        vector.addElement(second);
    }

    /**
     * The log gets toString, which includes the exception class, while the service gets only
     * getMessage, which may be null.
     */
    public static void reportMessageError(Exception error, MessageServiceIntegrationImpl service, MessageWebServiceCallback callback) {
        Log.debug(error.toString());
        service.reportError(callback, error.getMessage());
    }

    public static void putOidEntry(String value, Hashtable table, String key) {
        table.put(key, new DERObjectIdentifier(value));
    }

    /**
     * The builder's full accumulated text, ending with the fragment's string form, becomes the
     * debug message under tag.
     */
    public static void logFragment(StringBuilder builder, Fragment fragment, String tag) {
        StringBuilder b = builder;
        b.append(fragment);
        android.util.Log.d(tag, b.toString());
    }

    /**
     * As in putOidMapping, the key is the builder's existing prefix plus the OID, but the builder
     * is kept and now contains the OID.
     */
    public static void putOidToProvider(StringBuilder builder, DERObjectIdentifier oid, BouncyCastleProvider provider, String value) {
        StringBuilder b = builder;
        b.append(oid);
        provider.put(b.toString(), value);
    }

    /**
     * Statements run strictly in order; if one throws, the later ones are skipped, and nothing
     * here wraps them in a transaction.
     */
    public static void execFourSql(SQLiteDatabase database, String first, String second, String third, String fourth) {
        database.execSQL(first);
        database.execSQL(second);
        database.execSQL(third);
        database.execSQL(fourth);
    }

    /**
     * Looks the string up through the application context held by AppSingleton, so that singleton
     * must be initialised; a null value throws rather than returning false.
     */
    public static boolean resourceEquals(int resId, String value) {
        return value.equals(AppSingleton.getInstance().getApplicationContext().getResources().getString(resId));
    }

    /**
     * The name is captured before nextToken, so the comparison uses the field just read while the
     * parser is left on that field's value; a missing name compares as false.
     */
    public static boolean matchCurrentField(JsonParser parser, String expected) throws IOException {
        String current = parser.getCurrentName();
        parser.nextToken();
        return expected.equals(current);
    }

    /**
     * Compares against the selection's CPT number ignoring case; a null value throws
     * NullPointerException.
     */
    public static boolean cptEqualsIgnoreCase(CodeSelection selection, String value) {
        return value.equalsIgnoreCase(selection.getCpt().getNumber());
    }

    /**
     * Relies on the list's equals-based contains, so the element type must match the number's type
     * exactly.
     */
    public static boolean cptInList(CodeSelection selection, List list) {
        return list.contains(selection.getCpt().getNumber());
    }

    public static boolean stringResourceEquals(PatientListFieldsScreen screen, int resId, String value) {
        return value.equals(screen.getResources().getString(resId));
    }

    public static StoneSerializer writeStringFieldSerializer(StoneSerializer outer, String value, JsonGenerator inner, String fieldName) throws IOException {
        outer.serialize(value, inner);
        inner.writeFieldName(fieldName);
        return StoneSerializers.string();
    }

    /**
     * After writing the pending value and the field name, returns a list serializer whose elements
     * are nullable unsigned 64-bit numbers.
     */
    public static StoneSerializer writeUInt64ListField(StoneSerializer outer, List value, JsonGenerator inner, String fieldName) throws IOException {
        outer.serialize(value, inner);
        inner.writeFieldName(fieldName);
        return StoneSerializers.list(StoneSerializers.nullable(StoneSerializers.uInt64()));
    }

    public static StoneSerializer writeNullableStringField(JsonGenerator outer, String fieldName) throws IOException {
        outer.writeFieldName(fieldName);
        return StoneSerializers.nullable(StoneSerializers.string());
    }

    public static Object deserializeStringList(JsonParser parser) throws IOException {
        return StoneSerializers.list(StoneSerializers.string()).deserialize(parser);
    }

    public static String concatInt(String prefix, int suffix) {
        return prefix + suffix;
    }

    /**
     * Keeps characters from endIndex up to length minus startOffset: "abcdef" with startOffset 1
     * and endIndex 2 gives "cde". It throws when endIndex is past that end point.
     */
    public static String substringBetween(String data, int startOffset, int endIndex) {
        return data.substring(endIndex, data.length() - startOffset);
    }

    public static StringBuilder newBuilderStringIntString(String first, int second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    public static StringBuilder newBuilderTwo(String first, String second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder newBuilderThree(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    /**
     * Mutates the caller's builder and returns nothing; read the result from builder afterwards.
     */
    public static void appendFour(StringBuilder builder, String first, String second, String third, String fourth) {
        StringBuilder b = builder;
        b.append(first);
        b.append(second);
        b.append(third);
        b.append(fourth);
    }

    /**
     * Integer arithmetic with silent overflow; (2 + 3) * 4 + 1 = 21.
     */
    public static int scaleSum(int a, int b, int c, int d) {
        return ((a + b) * c) + d;
    }

    /**
     * Pairs the field name with a nullable timestamp serializer for the value the caller writes
     * next.
     */
    public static StoneSerializer writeNullableTimestampField(JsonGenerator outer, String fieldName) throws IOException {
        outer.writeFieldName(fieldName);
        return StoneSerializers.nullable(StoneSerializers.timestamp());
    }

    public static Object deserializeNullableString(JsonParser parser) throws IOException {
        return StoneSerializers.nullable(StoneSerializers.string()).deserialize(parser);
    }

    public static void logDebug(String prefix, String message, String tag) {
        android.util.Log.d(tag, prefix + message);
    }

    /**
     * Adds the three ints to whatever IntSizes.sizeOf returns for base.
     */
    public static int sumWithClassId(int base, int a, int b, int c) {
        return IntSizes.sizeOf(base) + a + b + c;
    }

    public static Object deserializeNullableTimestamp(JsonParser parser) throws IOException {
        return StoneSerializers.nullable(StoneSerializers.timestamp()).deserialize(parser);
    }

    /**
     * Reads a JSON array whose elements may each be null or an unsigned 64-bit number; this
     * matches the writer in writeUInt64ListField.
     */
    public static Object deserializeNullableUInt64List(JsonParser parser) throws IOException {
        return StoneSerializers.list(StoneSerializers.nullable(StoneSerializers.uInt64())).deserialize(parser);
    }

    /**
     * Starts from the current time in the default zone and locale, so fields not set keep their
     * current values. If both calls name the same field, valueB wins. Calendar is lenient by
     * default, so an out-of-range value rolls over into neighbouring fields when the time is
     * computed.
     */
    public static Calendar createCalendar(int fieldA, int valueA, int fieldB, int valueB) {
        Calendar cal = Calendar.getInstance();
        cal.set(fieldA, valueA);
        cal.set(fieldB, valueB);
        return cal;
    }
}
