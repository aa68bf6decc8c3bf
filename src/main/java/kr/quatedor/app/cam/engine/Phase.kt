package kr.quatedor.app.cam.engine

/**
 * 카메라 하나의 진행 단계. CamEngine.rank 가 ordinal 을 쓰므로 순서를 바꾸지 않는다.
 */
enum class Phase { IDLE, APPROACH, CLOSE, PASSED, COOLDOWN }
