// Stand-in for the ArcSoft face engine (not served). Its licence stays in force: activeOnline stands for
// the licence server and always refuses, and init answers MERR_ASF_NOT_ACTIVATED while the engine is not
// activated. Nothing in the app activates it; only a test's own call to setActivatedForTest does.
// Past init, every answer is computed from the frame's luminance (the Y plane of NV21) on a coarse grid:
// bright cells joined together make a face, its texture tells liveness, its place in the frame its angles,
// a dark band in its upper third open eyes, and its grid of means is its feature.
package com.arcsoft.face;

import android.content.Context;
import android.graphics.Rect;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.ArrayDeque;
import java.util.List;

public class FaceEngine {
    public static final int ASF_FACE_DETECT = 0x1;
    public static final int ASF_FACE_RECOGNITION = 0x4;
    public static final int ASF_FACE3DANGLE = 0x20;
    public static final int ASF_LIVENESS = 0x80;

    private static final int GRID = 8;
    private static final int FACE_LUMA = 128;
    private static volatile boolean activated;

    private boolean inited;

    /** The licence server's stand-in: it knows no app id, so it always refuses. */
    public static int activeOnline(Context context, String appId, String sdkKey) {
        return ErrorInfo.MERR_ASF_INVALID_APPID;
    }

    /** For tests alone, to begin behind the licence. */
    public static void setActivatedForTest(boolean activated) {
        FaceEngine.activated = activated;
    }

    public int init(Context context, DetectMode detectMode, DetectFaceOrientPriority orientPriority,
                    int scale, int maxFaceNum, int combinedMask) {
        if (!activated) {
            return ErrorInfo.MERR_ASF_NOT_ACTIVATED;
        }
        inited = true;
        return ErrorInfo.MOK;
    }

    public int unInit() {
        inited = false;
        return ErrorInfo.MOK;
    }

    public int detectFaces(byte[] nv21, int width, int height, List<FaceInfo> faceInfoList) {
        if (!inited) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        float[][] grid = grid(nv21, width, new Rect(0, 0, width, height));
        boolean[][] seen = new boolean[GRID][GRID];
        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                if (seen[row][col] || grid[row][col] < FACE_LUMA) {
                    continue;
                }
                Rect cells = new Rect(col, row, col, row);
                ArrayDeque<int[]> todo = new ArrayDeque<>();
                todo.push(new int[]{row, col});
                seen[row][col] = true;
                while (!todo.isEmpty()) {
                    int[] cell = todo.pop();
                    cells.union(cell[1], cell[0]);
                    int[][] next = {{cell[0] - 1, cell[1]}, {cell[0] + 1, cell[1]}, {cell[0], cell[1] - 1}, {cell[0], cell[1] + 1}};
                    for (int[] n : next) {
                        if (n[0] >= 0 && n[0] < GRID && n[1] >= 0 && n[1] < GRID && !seen[n[0]][n[1]] && grid[n[0]][n[1]] >= FACE_LUMA) {
                            seen[n[0]][n[1]] = true;
                            todo.push(n);
                        }
                    }
                }
                faceInfoList.add(new FaceInfo(new Rect(cells.left * width / GRID, cells.top * height / GRID,
                        (cells.right + 1) * width / GRID, (cells.bottom + 1) * height / GRID)));
            }
        }
        return ErrorInfo.MOK;
    }

    /** 0 for a flat picture, up to 1 for a face with texture. */
    public float getLiveness(byte[] nv21, int width, int height, FaceInfo face) {
        Rect rect = face.rect;
        float mean = mean(nv21, width, rect);
        double sum = 0;
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                sum += Math.pow((nv21[y * width + x] & 0xff) - mean, 2);
            }
        }
        return (float) Math.min(1.0, Math.sqrt(sum / (rect.width() * rect.height())) / 64);
    }

    /** Yaw and pitch from the face's offset from the frame's centre; eyes open when its upper third is darker. */
    public FacePose getPose(byte[] nv21, int width, int height, FaceInfo face) {
        Rect rect = face.rect;
        float yaw = (rect.exactCenterX() - width / 2f) / (width / 2f) * 90;
        float pitch = (rect.exactCenterY() - height / 2f) / (height / 2f) * 90;
        Rect upperThird = new Rect(rect.left, rect.top, rect.right, rect.top + rect.height() / 3);
        return new FacePose(yaw, pitch, mean(nv21, width, upperThird) < 0.9f * mean(nv21, width, rect));
    }

    public int extractFaceFeature(byte[] nv21, int width, int height, FaceInfo face, FaceFeature feature) {
        if (!inited) {
            return ErrorInfo.MERR_BAD_STATE;
        }
        float[][] grid = grid(nv21, width, face.rect);
        byte[] data = new byte[GRID * GRID];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Math.round(grid[i / GRID][i % GRID]);
        }
        feature.featureData = data;
        return ErrorInfo.MOK;
    }

    public int compareFaceFeature(FaceFeature feature1, FaceFeature feature2, FaceSimilar faceSimilar) {
        if (feature1.featureData.length != feature2.featureData.length) {
            return ErrorInfo.MERR_ASF_FEATURE_VERSION_MISMATCH;
        }
        long difference = 0;
        for (int i = 0; i < feature1.featureData.length; i++) {
            difference += Math.abs((feature1.featureData[i] & 0xff) - (feature2.featureData[i] & 0xff));
        }
        faceSimilar.score = 1f - difference / (255f * feature1.featureData.length);
        return ErrorInfo.MOK;
    }

    private static float mean(byte[] nv21, int width, Rect rect) {
        long sum = 0;
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                sum += nv21[y * width + x] & 0xff;
            }
        }
        return sum / (float) Math.max(1, rect.width() * rect.height());
    }

    /** The mean luminance of each cell of a GRID x GRID split of the rectangle. */
    private static float[][] grid(byte[] nv21, int width, Rect rect) {
        float[][] grid = new float[GRID][GRID];
        for (int row = 0; row < GRID; row++) {
            for (int col = 0; col < GRID; col++) {
                grid[row][col] = mean(nv21, width, new Rect(
                        rect.left + col * rect.width() / GRID, rect.top + row * rect.height() / GRID,
                        rect.left + (col + 1) * rect.width() / GRID, rect.top + (row + 1) * rect.height() / GRID));
            }
        }
        return grid;
    }
}
