package com.calvilio

/**
 * Deterministic 64-bit FNV-1a hash of a string id, used as a stable item id.
 */
fun rivoStableId(value: String): Long {
  var hash = -0x340d631b7bdddcdbL // FNV-1a 64-bit offset basis (as signed)
  for (char in value) {
    // Hashes UTF-16 code units. The Long multiply wraps on overflow, which gives the modulo 2^64
    // that FNV needs.
    hash = (hash xor char.code.toLong()) * 0x100000001b3L // FNV prime
  }
  return hash
}
