/*
 * Shuffles an int array in place with a Fisher–Yates pass and returns that same array.
 */
package com.cyvobex.pinlockview;

import java.util.Random;

public class ShuffleArrayUtils {
	static int[] shuffle(int[] values) {
		int count = values.length;
		Random rnd = new Random();
		rnd.nextInt();

		for (int i = 0; i < count; i++) {
			// Picks from i to count-1. For example, with count 10 and i 3, nextInt(7)+3 gives 3 to
			// 9, and an element may stay put.
			int randomPosition = rnd.nextInt(count - i) + i;
			swap(values, i, randomPosition);
		}

		return values;
	}

	private static void swap(int[] values, int a, int b) {
		int temp = values[a];
		values[a] = values[b];
		values[b] = temp;
	}

}
