# Factors of the sample rule database (loaded by: DBRuleUtil rating load factors).
# name , type [, alias | domainType] [, domainType] [: domainExpr] [# description]
[RULE_FACTORS]
scode , string(16) , rule : value = (PPS, POST, HYBRID) # service code
stype , string(16) , service_type # service type
account , string(32) # account name
msisdn , string(16) , regexp : 01[0-9]{8,9} # subscriber number
age , int , decstr # subscriber age in years
rate , double # tariff rate
grade , enum(grade) # customer grade
priority , int # charging priority
