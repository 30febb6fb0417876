/*
 * An empty class with no members, state or behavior of its own.
 */
package com.galsatia.hf.bus

class DeleteOfflineDevice{
}
