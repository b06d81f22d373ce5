/*
 * One bubble cell: pop shows a random popped image and, four seconds later through the shared
 * handler, restores the unpopped image and lets the bubble pop again.
 */
package com.rennenia.bubblewrap.wrapping;

import android.os.Handler;
import android.widget.ImageView;

import com.rennenia.bubblewrap.R;

import java.util.Random;

public class Bubble {
	
	public boolean popped;
	ImageView image;
	Handler handler;
	
	void pop() {
		// Taps on an already popped bubble do nothing, so at most one delayed reset is pending per
		// bubble.
		if (!popped) {
			popped = true;
			Random random = new Random();
			// Picks an index from 0 to length minus one, here one of three popped images.
			int i = random.nextInt(BubbleWrappingActivity.bubbleDrawables.length);
			image.setImageResource(BubbleWrappingActivity.bubbleDrawables[i]);
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					popped = false;
					image.setImageResource(R.drawable.bubble_off1);
					
				}
			}, 4000);
		}

		
	}

}
