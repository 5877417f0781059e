/*
 * Stand-in for javax.microedition.m3g.Transform (JSR-184): no M3G renderer is served here. The
 * matrix arithmetic is real, since the game reads results back: a 4x4 float matrix kept row
 * by row, as get() returns it.
 */
package javax.microedition.m3g;

public class Transform
{
	private final float[] m = new float[16];

	public Transform()
	{
		setIdentity();
	}

	public void setIdentity()
	{
		for (int i = 0; i < 16; i++)
		{
			m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
		}
	}

	public void get(float[] matrix)
	{
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	/** Multiplies this matrix from the right by a translation. */
	public void postTranslate(float tx, float ty, float tz)
	{
		postMultiply(new float[] {
			1, 0, 0, tx,
			0, 1, 0, ty,
			0, 0, 1, tz,
			0, 0, 0, 1 });
	}

	/**
	 * Multiplies this matrix from the right by a rotation of angle degrees about the axis
	 * (ax, ay, az), counter-clockwise when looking down the axis towards the origin.
	 */
	public void postRotate(float angle, float ax, float ay, float az)
	{
		if (angle == 0.0f)
		{
			return;
		}
		float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		float x = ax / length;
		float y = ay / length;
		float z = az / length;
		double radians = Math.toRadians(angle);
		float c = (float) Math.cos(radians);
		float s = (float) Math.sin(radians);
		float t = 1.0f - c;
		postMultiply(new float[] {
			t * x * x + c,     t * x * y - s * z, t * x * z + s * y, 0,
			t * x * y + s * z, t * y * y + c,     t * y * z - s * x, 0,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c,     0,
			0,                 0,                 0,                 1 });
	}

	private void postMultiply(float[] r)
	{
		float[] result = new float[16];
		for (int row = 0; row < 4; row++)
		{
			for (int col = 0; col < 4; col++)
			{
				float sum = 0.0f;
				for (int k = 0; k < 4; k++)
				{
					sum += m[row * 4 + k] * r[k * 4 + col];
				}
				result[row * 4 + col] = sum;
			}
		}
		System.arraycopy(result, 0, m, 0, 16);
	}
}
