/*
 * Checks ObjectPool's capacity, its last-in-first-out order, and its rejection of an instance
 * released twice and of a size of zero.
 */
package pool

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ObjectPoolTest {
    @Test
    fun acquiresLastInFirstOutWithinCapacity() {
        val pool = ObjectPool<String>(2)
        val a = "a"; val b = "b"; val c = "c"
        pool.put(a)
        assertTrue(pool.release(b))
        assertFalse(pool.release(c))
        // The pool already holds two, so like the refused release of c this put is dropped, and
        // the pool hands back b, then a, then null.
        pool.put(c)
        assertSame(b, pool.acquire())
        assertSame(a, pool.acquire())
        assertNull(pool.acquire())
    }

    @Test(expected = IllegalStateException::class)
    fun releasingAPooledInstanceThrows() {
        val pool = ObjectPool<Any>()
        val item = Any()
        pool.release(item)
        pool.release(item)
    }

    @Test
    fun refusesANonPositiveSize() {
        val e = runCatching { ObjectPool<Any>(0) }.exceptionOrNull()
        assertEquals(IllegalArgumentException::class.java, e?.javaClass)
    }
}
