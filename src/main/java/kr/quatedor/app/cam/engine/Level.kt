/*
 * Three Level values an Event can carry, ordered WEAK through STRONG.
 */
package kr.quatedor.app.cam.engine

enum class Level { WEAK, NORMAL, STRONG }
