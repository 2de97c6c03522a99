/*
 * Adapts KnowledgeEditor to VBizExecuterI: execute passes each request and response to one
 * editor's dispatch, held per instance, and returns its result code.
 */
package com.valbetro.b.sa.kme.web;

import com.valbetro.b.sa.knowledge.impl.KnowledgeEditor;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class KmeW implements VBizExecuterI 
{
	KnowledgeEditor editor=new KnowledgeEditor();
  public int execute(VRequest request,VResponse response) throws Exception
  {
		return  editor.dispatch(request, response);
  }

}
