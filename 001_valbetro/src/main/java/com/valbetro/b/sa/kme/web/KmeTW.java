/*
 * Adapts the knowledge workflow to VBizExecuterI: execute hands each request and response to one
 * KnowledgeWorkflow held per instance and returns its result code.
 */
package com.valbetro.b.sa.kme.web;

import com.valbetro.b.sa.knowledge.impl.KnowledgeWorkflow;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class KmeTW implements VBizExecuterI 
{
	KnowledgeWorkflow workflow=new KnowledgeWorkflow();
  public int execute(VRequest request,VResponse response) throws Exception
  {
		return  workflow.execute(request, response);
  }

}
