package com.cylatra.views.kube;

/**
 * 4x4 matrix for row vectors (v' = v * M). rotateY and translate leave this matrix as it is and
 * return a new one that applies their step after this one's.
 */
public class M4 {
	final float[][] m = new float[4][4];

	public void setIdentity() {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				m[i][j] = i == j ? 1 : 0;
			}
		}
	}

	public M4 rotateY(float angle) {
		M4 r = new M4();
		r.setIdentity();
		float cos = (float) Math.cos(angle);
		float sin = (float) Math.sin(angle);
		r.m[0][0] = cos;
		// Signs for row vectors: at a quarter turn, (1, 0, 0) becomes (0, 0, -1).
		r.m[0][2] = -sin;
		r.m[2][0] = sin;
		r.m[2][2] = cos;
		// this * r: the rotation applies after this matrix's steps.
		return multiply(r);
	}

	public M4 translate(float x, float y, float z) {
		M4 t = new M4();
		t.setIdentity();
		// Translation sits in the last row, as points are taken with w = 1.
		t.m[3][0] = x;
		t.m[3][1] = y;
		t.m[3][2] = z;
		return multiply(t);
	}

	M4 multiply(M4 other) {
		M4 result = new M4();
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 4; k++) {
					// New matrices start as zeros, so the sums build from nothing.
					result.m[i][j] += m[i][k] * other.m[k][j];
				}
			}
		}
		return result;
	}

	/**
	 * Transforms points given as x, y, z triples.
	 */
	float[] apply(float[] points) {
		float[] result = new float[points.length];
		for (int p = 0; p < points.length; p += 3) {
			for (int j = 0; j < 3; j++) {
				// w is taken as 1 and no divide follows, so only affine matrices give right
				// points.
				result[p + j] = points[p] * m[0][j] + points[p + 1] * m[1][j] + points[p + 2] * m[2][j] + m[3][j];
			}
		}
		return result;
	}
}
