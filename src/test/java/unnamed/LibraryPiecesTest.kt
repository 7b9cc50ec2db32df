/*
 * Unit-tests separate internals one at a time: ConfigMessage's numbered operations,
 * UnknownFieldSchema sizes and merges, ChaCha20-Poly1305 variant and prefix mapping, Build-based
 * device checks, fling helpers, a JSON value adapter, pool cleanup and writer tasks, segment
 * timeouts, and several small classes. Each test builds its own objects. The state they share,
 * ShadowBuild values and PooledSegment.segmentPool, is set or checked inside the test that uses
 * it.
 */
package unnamed

import android.os.Build
import android.util.JsonReader
import android.util.JsonWriter
import com.google.protobuf.ByteString
import com.google.protobuf.CodedOutputStream
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import java.net.ServerSocket
import java.net.Socket
import java.security.GeneralSecurityException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {
    @Test
    fun configMessageRuntimeOperations() {
        val message = ConfigMessage()
        // m picks its operation by number. In this test, 1 gives byte 1, 3 an info object, 4 a new
        // instance, 5 a builder and 6 the default instance; 2 and 7 give null.
        assertEquals(1.toByte(), message.m(1, null))
        val info = message.m(3, null) as xt5
        assertSame(message.m(6, null), info.defaultInstance)
        // Slot 2 of the info object's objects is EnumVerifiers.typeVerifier.
        assertSame(EnumVerifiers.typeVerifier, info.objects[2])
        val fresh = message.m(4, null)
        // Operation 4 returns a fresh instance, never the default one.
        assertTrue(fresh is ConfigMessage && fresh !== message.m(6, null))
        assertTrue((message.m(5, null) as MessageBuilder).build() is ConfigMessage)
        assertSame(message.m(6, null), qq5.defaultInstanceOf(ConfigMessage::class.java))
        assertNull(message.m(2, null))
        assertNull(message.m(7, null))
    }

    /**
     * Minimal message type. Its builder's buildPartial returns the string "partial", not a
     * message.
     */
    private class Msg : ProtoMessage() {
        override fun newMutableInstance(): Any = Msg()
        override fun newBuilderForType(): MessageBuilderBase = object : MessageBuilderBase { override fun buildPartial() = "partial" }
    }

    @Test
    fun unknownFieldSchema() {
        val schema = UnknownFieldSchema(UnknownFieldsHelper(), InitializationChecker(), Msg())
        val message = Msg()
        val fields = UnknownFieldsHelper.mutableUnknownFields(message)
        val payload = ByteString.copyFromUtf8("hello")
        // Field 300 with wire type 2 gives tag 300 shl 3 or 2 = 2402.
        fields.add(300 shl 3 or 2, payload)
        // This is the size of one item written as two tags of field 1, a tag of field 2 with
        // varint 300, and bytes field 3. Worked out: 1*2 + 1 + 2 + (1 + 1 + 5) = 12 for the 5-byte
        // payload "hello".
        val expected = CodedOutputStream.computeTagSize(1) * 2 + CodedOutputStream.computeTagSize(2) +
            CodedOutputStream.computeUInt32SizeNoTag(300) + CodedOutputStream.computeBytesSize(3, payload)
        assertEquals(expected, schema.getSerializedSize(message))
        fields.memoizedSerializedSize = 99
        // Once a memoized size is set, it is returned as is without recounting.
        assertEquals(99, schema.getSerializedSize(message))

        val other = Msg()
        assertFalse(schema.equalsUnknownFields(message, other))
        // mergeFrom(target, source) adds the source's fields to the target. After one merge the
        // two sets are equal and hash alike; a second merge leaves other with 2 entries.
        schema.mergeFrom(other, message)
        assertTrue(schema.equalsUnknownFields(message, other))
        assertEquals(schema.hashUnknownFields(message), schema.hashUnknownFields(other))
        schema.mergeFrom(other, message)
        assertEquals(2, other.unknownFields.count)

        assertTrue(schema.newInstance() is Msg)
        // Msg is not the type these methods cast to, so each one throws ClassCastException.
        assertThrows(ClassCastException::class.java) { schema.isInitialized(message) }
        assertThrows(ClassCastException::class.java) { schema.writeTo(message, object : FieldWriter {}) }
        assertThrows(ClassCastException::class.java) { schema.resetUnknownFieldsMutable(message) }
        assertFalse(message.unknownFields.isMutable)
        val empty = Msg()
        assertThrows(RuntimeException::class.java) { schema.parseFromBytes(empty, ByteArray(1), 0, 1, ParseOptions()) }
        // Parsing one zero byte throws, but by then empty already has its own field set in place
        // of the shared default.
        assertTrue(empty.unknownFields !== UnknownFieldSet.DEFAULT_INSTANCE)
    }

    @Test
    fun tinkVariantsAndTemplates() {
        assertEquals(OutputPrefixType.TINK, toOutputPrefixType(ChaCha20Poly1305Variant.TINK))
        assertEquals(OutputPrefixType.CRUNCHY, toOutputPrefixType(ChaCha20Poly1305Variant.CRUNCHY))
        assertEquals(OutputPrefixType.RAW, toOutputPrefixType(ChaCha20Poly1305Variant.NO_PREFIX))
        // NO_PREFIX maps to RAW and UNKNOWN throws GeneralSecurityException. LEGACY maps to
        // CRUNCHY, but CRUNCHY maps back only to CRUNCHY.
        assertThrows(GeneralSecurityException::class.java) { toOutputPrefixType(ChaCha20Poly1305Variant.UNKNOWN) }
        assertEquals(ChaCha20Poly1305Variant.TINK, toVariant(OutputPrefixType.TINK))
        assertEquals(ChaCha20Poly1305Variant.CRUNCHY, toVariant(OutputPrefixType.LEGACY))
        assertEquals(ChaCha20Poly1305Variant.CRUNCHY, toVariant(OutputPrefixType.CRUNCHY))
        assertEquals(ChaCha20Poly1305Variant.NO_PREFIX, toVariant(OutputPrefixType.RAW))
        assertThrows(GeneralSecurityException::class.java) { toVariant(OutputPrefixType.UNKNOWN_PREFIX) }
        assertEquals(ch0::class.java, chaCha20Poly1305Key.keyClass)
        assertEquals(20, chaCha20Poly1305Key.index.index)
        assertEquals(yg0::class.java, chaCha20Poly1305PublicKey.keyClass)
        // Templates name the key type by its full type URL.
        assertEquals("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key", chaCha20Poly1305KeyTemplate.typeUrl)
        assertEquals(23, chaCha20Poly1305PublicKeyTemplate.index.index)
    }

    @Test
    fun deviceChecks() {
        ShadowBuild.setManufacturer("Itel")
        ShadowBuild.setBrand("other")
        ShadowBuild.setHardware("SP9863A")
        // matchesDevice ignores case and accepts a match on either manufacturer ("Itel" here) or
        // brand ("ITEL" at the end).
        assertTrue(matchesDevice("itel"))
        assertTrue(isUnisocHardware())
        ShadowBuild.setManufacturer("acme")
        // Hardware "SP9863A" counts as Unisoc only while the manufacturer is Itel. With "acme" it
        // does not, while "ums512" counts regardless and "qcom" never does.
        assertFalse(isUnisocHardware())
        ShadowBuild.setHardware("ums512")
        assertTrue(isUnisocHardware())
        ShadowBuild.setHardware("qcom")
        ShadowBuild.setBrand("ITEL")
        assertTrue(matchesDevice("Itel"))
        assertFalse(isUnisocHardware())
    }

    @Test
    fun flingHelpers() {
        // clampToTarget limits a value to the target in the target's direction: 5 toward 3 gives
        // 3, -5 toward -3 gives -3, 2 toward 3 stays 2, and any value toward 0 gives 0.
        assertEquals(3f, clampToTarget(5f, 3f))
        assertEquals(-3f, clampToTarget(-5f, -3f))
        assertEquals(2f, clampToTarget(2f, 3f))
        assertEquals(0f, clampToTarget(7f, 0f))

        val steps = ArrayList<Any?>()
        val animation = sl(0f, 0f)
        // The step function halves 10 to 5, that single step is recorded, and the animation ends
        // cancelled.
        runAndClamp(animation, { it / 2 }, { steps.add(it); null }, 10f)
        assertEquals(listOf<Any?>(5f), steps)
        assertTrue(animation.cancelled)
        val untouched = sl(0f, 0f)
        // If the step throws CancellationException, 0 is recorded instead and the animation is
        // still cancelled.
        runAndClamp(untouched, { throw kotlinx.coroutines.CancellationException() }, { steps.add(it); null }, 10f)
        assertEquals(0f, steps.last())
        assertTrue(untouched.cancelled)

        var scrolled = 0f
        // free consumes every delta it receives and adds it to scrolled.
        val free = f44 { scrolled += it; it }
        val decay = runBlocking { animateDelta(free, 1000f, ul(0f, 2000f), u11(), { null }) }
        assertTrue(scrolled > 400f)
        // remaining is the start value minus what was consumed: if 600 scrolled, 400 remains.
        assertEquals(1000f - scrolled, decay.remaining, 1e-3f)

        scrolled = 0f
        val target = runBlocking { animateTarget(free, 300f, 100f, ul(0f, 500f), tl(200), { null }) }
        assertEquals(100f, scrolled, 1e-3f)
        // With 300 to go and a target of 100, exactly 100 is scrolled and 200 is reported as
        // remaining. The state value stays within the 500 bound.
        assertEquals(200f, target.remaining, 1e-3f)
        assertTrue((target.state.b() as Float) <= 500f)
    }

    @Test
    fun valueCodecAdapter() {
        val codec = object : ValueCodec() {
            override fun encode(out: JsonWriter, value: Any?) { out.value(value as String) }
            override fun decode(input: JsonReader): Any = input.nextString()
        }
        val adapter = codec.toAdapter()
        // toAdapter on an adapter returns that same adapter, so wrapping twice is harmless.
        assertSame(adapter, adapter.toAdapter())
        assertSame(codec, adapter.codec)
        val out = StringWriter()
        JsonWriter(out).use { w -> w.beginArray(); adapter.encode(w, "a"); adapter.encode(w, null); w.endArray() }
        assertEquals("[\"a\",null]", out.toString())
        val input = JsonReader(StringReader("[\"b\",null]"))
        input.beginArray()
        assertEquals("b", adapter.decode(input))
        // Null is written as JSON null and read back as null without reaching the codec; "a" and
        // "b" go through it.
        assertNull(adapter.decode(input))
    }

    @Test
    fun poolCleanupAndWriterTasks() {
        val runner = TaskRunner()
        val bucket = Bucket(runner)
        // Keep-alive of 5_000_000_000 ns, that is 5 s.
        val stream = Stream(5_000_000_000L, bucket)
        val now = System.nanoTime()
        val server = ServerSocket(0)
        val expired = Segment(Socket("127.0.0.1", server.localPort)).apply { idleAtNanos = now - 10_000_000_000L }
        val fresh = Segment(null).apply { idleAtNanos = now - 1_000_000_000L }
        stream.segments.addAll(listOf(fresh, expired))
        val cleanup = WriterTask(stream, "cleanup")
        // expired has been idle 10 s, over the 5 s keep-alive. It is retired and its socket
        // closed, and 0 asks for another run right away.
        assertEquals(0L, cleanup.runOnce())
        assertTrue(expired.retired && expired.socket!!.isClosed)
        val wait = cleanup.runOnce()
        // The next wait is the time until fresh expires: 5 s minus about 1 s idle, so 3–4 s once
        // elapsed test time is allowed for.
        assertTrue(wait in 3_000_000_000L..4_000_000_001L)

        repeat(6) { stream.segments.add(Segment(null).apply { idleAtNanos = System.nanoTime() - it }) }
        val oldest = stream.segments.minByOrNull { it.idleAtNanos }!!
        assertEquals(0L, cleanup.runOnce())
        // With seven idle segments, the oldest is retired even though it is within its keep-alive,
        // so the idle count is capped.
        assertTrue(oldest.retired)

        stream.segments.clear()
        val busy = Segment(null).apply { users.add("call") }
        stream.segments.add(busy)
        // A segment in use does not expire, so the full 5 s keep-alive is returned. An empty pool
        // returns -1, meaning no further run.
        assertEquals(5_000_000_000L, cleanup.runOnce())
        stream.segments.clear()
        assertEquals(-1L, cleanup.runOnce())

        val last = Segment(null).apply { idleAtNanos = 0 }
        stream.segments.add(last)
        bucket.scheduled.add(object : Task("pending", true) { override fun runOnce() = -1L })
        assertEquals(0L, cleanup.runOnce())
        // Retiring the last segment empties the pool, so pending tasks in the bucket are dropped
        // and the runner is woken once.
        assertTrue(bucket.scheduled.isEmpty())
        assertEquals(1, runner.wakes)
        server.close()

        var frames = 2
        val writer = object : Writer("ws") { override fun writeNext() = --frames > 0 }
        val task = WriterTask(writer)
        assertEquals("ws writer", task.name)
        assertEquals(0L, task.runOnce())
        // frames starts at 2, so the first writeNext returns true and the task asks to run again
        // with 0. The second returns false, ending with -1.
        assertEquals(-1L, task.runOnce())
        val failing = object : Writer("bad") { override fun writeNext(): Boolean = throw IOException("closed") }
        assertEquals(-1L, WriterTask(failing).runOnce())
        // An IOException from writeNext ends the task with -1 and is kept as the writer's failure.
        assertEquals("closed", failing.failure!!.message)
    }

    @Test
    fun timeoutsEnterAndExit() {
        val none = PooledSegment()
        none.enter()
        assertEquals(0, none.depth)
        // Without a timeout, enter does not change depth and exit reports false.
        assertFalse(none.exit())

        val timed = PooledSegment().apply { timeoutNanos = 60_000_000_000L }
        timed.enter()
        assertThrows(IllegalStateException::class.java) { timed.enter() }
        assertFalse(timed.exit())
        // Entering twice throws IllegalStateException. Exiting before the 60 s timeout returns
        // false and leaves the pool empty.
        assertEquals(0, PooledSegment.segmentPool.size)

        var released = false
        val quick = object : PooledSegment() { override fun onReleased() { released = true } }
        quick.timeoutNanos = 1_000_000L
        quick.enter()
        val end = System.currentTimeMillis() + 5000
        while (!released && System.currentTimeMillis() < end) Thread.sleep(5)
        // With a 1 ms timeout, onReleased is called from elsewhere once the time passes; the loop
        // waits up to 5 s for it. exit then returns true.
        assertTrue(quick.exit())
    }

    @Test
    fun smallerPieces() {
        val controller = TorchQuirkController(CameraContext("0"), CameraHandle("0"), null, object : SettingsSource {})
        assertFalse(TorchQuirkController.torchClosesAfterCapture)
        assertFalse(controller.`torchState$delegate`.isInitialized())
        controller.onTorchChanged(1)
        val state = controller.`torchState$delegate`.getValue()
        controller.onTorchChanged(0)
        // The torch state is not created until the first change, and later changes reuse the same
        // object.
        assertSame(state, controller.`torchState$delegate`.getValue())

        assertTrue(ReflectedMethod(StringBuilder::class.java).newInstance() is StringBuilder)
        // ReflectedMethod needs a no-argument constructor; Integer has none, so
        // NoSuchMethodException is thrown.
        assertThrows(NoSuchMethodException::class.java) { ReflectedMethod(Integer::class.java) }

        fun key(tag: String, shown: Boolean?) = ResultKey(Builder().apply { itemTag = Tag(tag); displayActionTag = shown; actionTag = Identifier("a"); identifier = Option("i") })
        assertEquals(key("x", true), key("x", true))
        assertEquals(key("x", true).hashCode(), key("x", true).hashCode())
        assertNotEquals(key("x", true), key("y", true))
        // ResultKey equality and hash follow the item tag and displayActionTag, with null distinct
        // from true.
        assertNotEquals(key("x", true), key("x", null))

        val limiter = Limiter(object : Source {}, object : Sink {})
        assertEquals(3, limiter.filter.size)
        assertFalse(limiter.filter.weighted)
        // A new Limiter has an unweighted filter of size 3 and zero pressure.
        assertEquals(0f, limiter.pressure.value)

        val thrown = assertThrows(UnsupportedOperationException::class.java) { ThrowingSink.INSTANCE.accept("x", null) }
        // The exception message names the class of the rejected value.
        assertTrue(thrown.message!!.contains("java.lang.String"))
    }
}
