package com.beltara.mobile

/** แยก type ให้ผู้เรียกจับกรณี encoder ค้างได้ต่างจาก error อื่น */
class EncoderStall : Exception("encoder stall")
