package pt.pritedor.unicorn.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * A contest: the questions of the contest list that share a contestid
 */
public class Contest {

	private String id;
	private String name;
	private List<ContestQuestion> questions = new ArrayList<ContestQuestion>();

	public Contest(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public void addQuestion(ContestQuestion question) {
		questions.add(question);
	}

	public String getName() {
		return name;
	}

	public List<ContestQuestion> getQuestions() {
		return questions;
	}

	public int getQuestionsCount() {
		return questions.size();
	}

	/** answered when every question was answered */
	public boolean isAnswered() {
		for (ContestQuestion question : questions)
			if (!question.isAnswered()) return false;
		return true;
	}

	public boolean isRepeatable() {
		for (ContestQuestion question : questions)
			if (question.isRepeatable()) return true;
		return false;
	}
}
