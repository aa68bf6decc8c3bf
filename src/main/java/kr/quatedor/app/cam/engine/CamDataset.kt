/*
 * Camera data snapshot: a version string, optional bounds and the camera list.
 */
package kr.quatedor.app.cam.engine

data class CamDataset(val version: String, val bounds: Bounds?, val cameras: List<Camera>)
