package com.talrator.advertising;

/**
 * A reward granted for a watched video.
 */
public class Reward
{
	private final String type;
	private final int amount;

	public Reward(String type, int amount)
	{
		this.type = type;
		this.amount = amount;
	}

	public String getType()
	{
		return type;
	}

	public int getAmount()
	{
		return amount;
	}
}
