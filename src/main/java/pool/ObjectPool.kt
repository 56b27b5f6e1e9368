/*
 * A fixed-capacity stack of reusable instances. acquire pops the most recently stored instance, or
 * returns null when the pool is empty. put and release both push onto the top and drop the
 * instance when the pool is full. Only release checks for duplicates, and it throws if the same
 * instance is already stored.
 */
package pool

class ObjectPool<T : Any> {
    /**
     * Slots below size hold instances and the rest are null.
     */
    private val pool: Array<Any?>
    private var size = 0
    
    constructor(maxSize: Int) {
        if (maxSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        } else {
            this.pool = arrayOfNulls<Any>(maxSize)
        }
    }
    
    constructor() {
        // The default capacity is 256.
        this.pool = arrayOfNulls<Any>(256)
    }
    
    fun acquire(): T? {
        if (this.size > 0) {
            --this.size
            val res = this.pool[this.size] as T
            // Clearing the slot keeps a handed-out object from staying reachable through the pool.
            this.pool[this.size] = null
            return res
        }
        return null
    }
    
    fun put(instance: T) {
        if (this.size < this.pool.size) {
            this.pool[this.size] = instance
            ++this.size
        }
    }
    
    fun release(instance: T): Boolean {
        var index = 0
        
        // This is a linear identity scan, so its cost grows with the number of stored instances.
        while(index < this.size) {
            if (this.pool[index] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
            ++index
        }
        
        if (this.size < this.pool.size) {
            this.pool[this.size] = instance
            ++this.size
            return true
        } else {
            // When the pool is full, the instance is not kept and the caller is told so.
            return false
        }
    }
}
