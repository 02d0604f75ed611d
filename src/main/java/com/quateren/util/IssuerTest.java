/*
 * Plain record of a question, its answer and a match flag, held in public fields with no methods.
 */
package com.quateren.util;

public class IssuerTest {
	public int QuestionID;
	public String QuestionText;
	public int MatchType;
	public String ExternalParam;
	public String EsParam;

	public String AnswerID;
	public String Answer;
	public boolean Match;
}
