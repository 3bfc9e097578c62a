/*
 * Rocks a view back and forth in an endless loop using one linear 0-to-1 ValueAnimator with a 2500
 * ms cycle. On each frame a binary search finds the keyframe interval holding the fraction, and
 * the code interpolates linearly between that interval's two angles. The animator is static, so
 * starting a shake cancels a running one on any view. The view keeps a hardware layer until the
 * animator ends.
 */
package com.cyvobex.download.configapi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class OptimizedShakeAnimator {
	private static ValueAnimator animator;

	// 预计算的关键帧数据
	private static final float[] FRACTIONS = {
			0.0f, 0.05f, 0.075f, 0.1f, 0.125f, 0.15f, 0.175f, 0.2f,
			0.225f, 0.25f, 0.275f, 0.3f, 0.325f, 0.35f, 0.375f, 0.4f,
			0.425f, 0.45f, 0.475f, 0.5f, 1.0f
	};

	/**
	 * Holds the rotation in degrees for the FRACTIONS entry at the same index. The view swings
	 * between +12 and -12 every 0.025 of the cycle, eases through 4 and -2 to rest at 0.5, then
	 * holds still for the second half.
	 */
	private static final float[] VALUES = {
			0.0f, 12.0f, -12.0f, 12.0f, -12.0f, 12.0f, -12.0f, 12.0f,
			-12.0f, 12.0f, -12.0f, 12.0f, -12.0f, 12.0f, -12.0f, 12.0f,
			-12.0f, 4.0f, -2.0f, 0.0f, 0.0f
	};


	/**
	 * 优化的抖动动画方法
	 * @param view 要执行动画的视图
	 */
	public static void applyShakeAnimation(View view) {

		cancelAnimation(); // 取消已有动画
		// 开启硬件加速提升性能
		view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(1250 * 2);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());

		// 预缓存数组长度，避免重复计算
		final int intervalCount = FRACTIONS.length - 1;

		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			// 使用成员变量临时存储中间值
			private float startF, endF, startVal, endVal;
			private int intervalIndex;

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				final float fraction = animation.getAnimatedFraction();

				// 二分查找：快速定位当前所在的关键帧区间
				intervalIndex = findIntervalIndex(fraction);
				// A fraction of exactly 1.0 lies outside every interval and gets -1, so that frame
				// is skipped and the previous rotation stays.
				if (intervalIndex < 0 || intervalIndex >= intervalCount) {
					return;
				}

				// 获取区间边界值
				startF = FRACTIONS[intervalIndex];
				endF = FRACTIONS[intervalIndex + 1];
				startVal = VALUES[intervalIndex];
				endVal = VALUES[intervalIndex + 1];

				// 计算插值并应用到视图
				float progress = (fraction - startF) / (endF - startF);
				// Example: fraction 0.0625 falls in interval 1 (0.05 to 0.075), so progress is 0.5
				// and the angle is 12 + 0.5 × (-24) = 0.
				float interpolated = startVal + progress * (endVal - startVal);
				view.setRotation(interpolated);
			}
		});

		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// 动画结束后关闭硬件加速，节省资源
				view.setLayerType(View.LAYER_TYPE_NONE, null);
			}
		});

		animator.start();
	}

	/**
	 * 二分查找：快速定位当前动画帧所在的关键帧区间
	 * @param fraction 当前动画进度 (0-1)
	 * @return 区间索引，未找到时返回 -1
	 */
	private static int findIntervalIndex(float fraction) {
		int low = 0;
		int high = FRACTIONS.length - 2;

		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (fraction < FRACTIONS[mid]) {
				high = mid - 1;
			} else if (fraction >= FRACTIONS[mid + 1]) {
				low = mid + 1;
			} else {
				return mid;
			}
		}
		return -1;
	}

	/**
	 * 取消正在执行的动画
	 */
	public static void cancelAnimation() {
		// An animator that is not running is left as it is. Calling cancel also fires
		// onAnimationEnd, which removes the hardware layer.
		if (animator != null && animator.isRunning()) {
			animator.cancel();
			animator = null;
		}
	}
}
