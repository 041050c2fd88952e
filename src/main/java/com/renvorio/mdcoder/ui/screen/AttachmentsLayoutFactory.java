package com.renvorio.mdcoder.ui.screen;

import com.renvorio.mdcoder.R;

public class AttachmentsLayoutFactory
{
	// -------------------------------------------------------------------------
	//  PUBLIC
	// -------------------------------------------------------------------------

	/**
	 * Returns the item layout for the given attachment view type; type 2 uses the audio layout.
	 */
	public static int getLayout(int viewType)
	{
		switch (viewType)
		{
			case 2:
			{
				return R.layout.attachment_audio_detail_view;
			}

			// Any other type, including unknown ones, uses the generic details layout.
			default:
			{
				return R.layout.attachment_details_item;
			}
		}
	}
}
