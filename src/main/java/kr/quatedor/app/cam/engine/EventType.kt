/*
 * Event kinds the engine emits: camera stages, GPS loss, over-limit.
 */
package kr.quatedor.app.cam.engine

enum class EventType {
    APPROACH, CLOSE, PASSED, RELEASED,
    CANCELLED,
    GPS_LOST, GPS_BACK,
    OVER_LIMIT,
}
