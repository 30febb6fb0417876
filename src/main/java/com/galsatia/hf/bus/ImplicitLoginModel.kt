/*
 * Declares an empty class without a body, members or constructor parameters.
 */
package com.galsatia.hf.bus

class ImplicitLoginModel
