package pt.pritedor.unicorn.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * An area with the open questions (surveys) that belong to it
 */
public class QuestionArea {

	private int id;
	private String name;
	private List<QuestionHeader> questions = new ArrayList<QuestionHeader>();

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void addQuestion(QuestionHeader question) {
		questions.add(question);
	}
}
