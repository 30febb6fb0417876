package com.galsatia.hf.model

/**
 * One row of the calculator's detail list: an algorithm with its force and profit.
 */
class AlgorithmItem {
    var algorithm: String = ""
    var force: String = ""
    var profit: String = ""
}
