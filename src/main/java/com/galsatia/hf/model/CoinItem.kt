package com.galsatia.hf.model

/**
 * One choice of the calculator: a coin, a force unit (company), a CPU or a GPU, with the server's
 * id of it. `key` is the same id under the name the coin requests send.
 */
class CoinItem(var name: String, var id: Int) {
    val key: Int
        get() = id

    // Power draw of a CPU or GPU; 0 for coins and companies.
    var powerWaste: Int = 0
}
