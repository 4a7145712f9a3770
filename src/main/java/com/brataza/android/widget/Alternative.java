package com.brataza.android.widget;

/**
 * One alternative of a ViewForm choice question (a row of formPathAlternatives); sorts ascending by
 * order, with alternatives that have no order after the others.
 */
public class Alternative implements Comparable<Alternative>
{
	private String _id;
	private String _text;
	private Integer _order;
	
	public void setId(String id)
	{
		_id = id;
	}
	
	public String getId()
	{
		return _id;
	}
	
	public void setText(String text)
	{
		_text = text;
	}
	
	public String getText()
	{
		return _text;
	}
	
	public void setOrder(Integer order)
	{
		_order = order;
	}

	/**
	 * Alternatives without an order compare as greater than any with one and equal to each other;
	 * set orders compare numerically.
	 */
	@Override
	public int compareTo(Alternative other)
	{
		if(_order == null)
		{
			return other._order == null ? 0 : 1;
		}
		if(other._order == null)
		{
			return -1;
		}
		return _order.compareTo(other._order);
	}
}
